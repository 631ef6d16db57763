/*
 * Drives the first-run terms screen: acceptance with a phone number, the permission request and
 * its answer, the retry after a denial, the direct path on later starts, and the read-only view
 * opened from the about screen. Each test reads what the activity started from the application
 * shadow, whose queues of started activities and services are consumed in order by
 * getNextStartedActivity and getNextStartedService. Acceptance and the phone are read back from
 * the "useracceptterms" preferences.
 */
package pt.ixtarex.gpsalarm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pt.ixtarex.gpsalarm.dto.AppConts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * Five zeros, one PERMISSION_GRANTED result for each entry of Screens.PERMISSIONS, in the same
     * order.
     */
    private static final int[] ALL_GRANTED = new int[5];

    /**
     * Returns null while no phone has been saved, which the first test checks before a number is
     * typed.
     */
    private String storedPhone() {
        return app().getSharedPreferences("useracceptterms", 0).getString("phonenr", null);
    }

    /**
     * Both shadow queues are consumed here, so a later call sees only starts made after this
     * point.
     */
    private void assertWentToMapAndService(TermsActivity terms) {
        assertEquals(EquipsMapActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SMSCheckerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void firstStartStoresThePhoneAsksThePermissionsAndGoesOnWhenAllAreGranted() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("file:///android_asset/terms_conditions.html",
                shadowOf((WebView) terms.findViewById(R.id.wv_terms)).getLastLoadedUrl());
        assertEquals("+351", ((Spinner) terms.findViewById(R.id.sp_indicativos)).getSelectedItem());
        Button accept = terms.findViewById(R.id.bt_accept);
        // Accept stays disabled until the acceptance checkbox is ticked, and ticking it is enough
        // to enable it.
        assertFalse(accept.isEnabled());
        ((CheckBox) terms.findViewById(R.id.cb_accpet)).setChecked(true);
        assertTrue(accept.isEnabled());

        // Pressing Accept with an empty phone field only shows the phone warning: acceptance stays
        // false and no phone preference is written.
        accept.performClick();
        assertTrue(Screens.shows(terms, terms.getString(R.string.terms_phone_warning)));
        assertFalse(AppConts.hasAcceptedTerms(app()));
        assertNull(storedPhone());

        ((EditText) terms.findViewById(R.id.et_phone)).setText("912345678");
        // With a number typed, the selected prefix is joined to it, here "+351" + "912345678", and
        // stored before the permissions are requested.
        accept.performClick();
        assertTrue(AppConts.hasAcceptedTerms(app()));
        assertEquals("+351912345678", storedPhone());
        ShadowActivity.PermissionsRequest asked = shadowOf(terms).getLastRequestedPermission();
        assertEquals(4785, asked.requestCode);
        assertArrayEquals(Screens.PERMISSIONS, asked.requestedPermissions);

        // Permissions are granted on the shadow before the callback runs, so the map started from
        // it finds storage granted, as grantAll requires.
        Screens.grantAll();
        terms.onRequestPermissionsResult(4785, Screens.PERMISSIONS, ALL_GRANTED);
        assertWentToMapAndService(terms);
    }

    @Test
    public void aDeniedPermissionShowsARetryThatAsksAgain() {
        // With acceptance already stored, creating the screen requests the permissions at once, so
        // a request is recorded right after setup.
        AppConts.acceptTerms(app(), true, "+351912345678");
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(terms).getLastRequestedPermission();
        assertEquals(4785, first.requestCode);

        // Index 2 is the fine-location entry of Screens.PERMISSIONS; a single denial blocks the
        // service start and keeps the screen open.
        int[] oneDenied = {0, 0, PackageManager.PERMISSION_DENIED, 0, 0};
        terms.onRequestPermissionsResult(4785, Screens.PERMISSIONS, oneDenied);
        assertTrue(Screens.shows(terms, terms.getString(R.string.terms_permissions_nedded)));
        assertNull(shadowOf(app()).getNextStartedService());
        assertFalse(terms.isFinishing());

        // The retry is the Material snackbar's action button, found by the library's id in the
        // decor view.
        Button retry = terms.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(terms.getString(R.string.terms_check_permissions), retry.getText().toString());
        retry.performClick();
        ShadowActivity.PermissionsRequest again = shadowOf(terms).getLastRequestedPermission();
        // A different request object proves the click asked again, not that the first request was
        // seen twice.
        assertNotSame(first, again);
        assertEquals(4785, again.requestCode);
    }

    @Test
    public void laterStartsGoStraightToTheMapAndTheService() {
        // With acceptance stored and permissions granted, setup alone reaches the map and the
        // service.
        AppConts.acceptTerms(app(), true, "+351912345678");
        Screens.grantAll();
        assertWentToMapAndService(Robolectric.buildActivity(TermsActivity.class).setup().get());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheTermsOnlyToRead() {
        Screens.grantAll();
        // The about screen is reached from the map's about button, and the intent it started is
        // used to build the about activity.
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        map.findViewById(R.id.ib_about).performClick();
        Intent aboutIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertTrue(Screens.shows(about, about.getString(R.string.app_name)));
        assertTrue(Screens.shows(about, "Versão 1.0"));
        about.findViewById(R.id.bt_terms).performClick();
        Intent termsIntent = shadowOf(app()).getNextStartedActivity();
        // This extra opens the terms read-only: the phone and acceptance forms are gone, and a
        // back button that finishes the screen is shown instead.
        assertTrue(termsIntent.getBooleanExtra(TermsActivity.EXTRA_ONLY_VIEW_TERMS, false));

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.ll_phoneform).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.ll_aceptedform).getVisibility());
        View back = terms.findViewById(R.id.ib_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(terms.isFinishing());
    }
}
