/*
 * Tests the main map of all trackers. trackerAt stores a tracker with one position. Tests then
 * build the activity, let the map settle and tap markers through the Maps helpers. They read the
 * popup card, its alert rows and which overlays the MapView holds. One test pauses and resumes the
 * screen around database changes to check that resume reloads the markers. Another checks that the
 * empty card does not overlap the floating buttons.
 */
package pt.ixtarex.gpsalarm;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSAlertOverlay;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.GPSEquipMapOverlay;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class EquipsMapActivityTest {

    private static final GeoPoint LISBOA = new GeoPoint(38.7, -9.1);
    /**
     * About 0.0001 degrees from LISBOA, so at the map's fitted zoom the two markers form one
     * cluster. A tap on that cluster zooms in instead of opening the popup.
     */
    private static final GeoPoint LISBOA_2 = new GeoPoint(38.7001, -9.1001);
    private static final GeoPoint PORTO = new GeoPoint(41.15, -8.61);
    /**
     * The tracker at COIMBRA has no alerts. Switching the popup to it must empty the alert list.
     */
    private static final GeoPoint COIMBRA = new GeoPoint(40.2, -8.42);

    @Before
    public void acceptTerms() {
        SentSms.SENT.clear();
        AppConts.acceptTerms(app(), true, "+351987654321");
        Screens.grantAll();
    }

    /**
     * Adds the tracker, then writes its one position through a separate database handle that is
     * closed before the screen opens.
     */
    private static GPSEquip trackerAt(String name, String number, GeoPoint at) {
        GPSEquip e = Screens.addTracker(name, number);
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.insertCoords(e.getRowID(), 2000L, at.getLatitude(), at.getLongitude(), new Date(3000L), 1);
        db.close();
        return e;
    }

    private static String popupText(EquipsMapActivity map, int id) {
        return ((TextView) map.findViewById(R.id.cv_popup).findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the eye drawable was created from, read through the Robolectric
     * shadow, so it can be compared with R.drawable ids.
     */
    private static int eyeIcon(View alertRow) {
        ImageView eye = alertRow.findViewById(R.id.iv_alert_visible);
        return shadowOf(eye.getDrawable()).getCreatedFromResId();
    }

    /**
     * The width check makes a view that was never laid out fail here, instead of giving an empty
     * rectangle that never intersects anything.
     */
    private static Rect onScreen(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        assertTrue(v.getWidth() > 0);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    @Test
    public void withNoTrackersTheEmptyCardShowsBesideTheMapButtons() {
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        // Runs work posted during setup, so visibility changes queued after creation are applied
        // before the checks.
        Screens.idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.cv_noequips).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.bt_viewnogps).getVisibility());
        assertEquals(View.INVISIBLE, map.findViewById(R.id.cv_popup).getVisibility());
        Rect card = onScreen(map.findViewById(R.id.cv_noequips));
        assertFalse(Rect.intersects(card, onScreen(map.findViewById(R.id.fab_showloc))));
        assertFalse(Rect.intersects(card, onScreen(map.findViewById(R.id.fab_layers))));
    }

    @Test
    public void oneTrackerIsShownAtItsPosition() {
        trackerAt("Carro", "912345678", LISBOA);
        MapView mapView = Maps.of(Robolectric.buildActivity(EquipsMapActivity.class).setup().get());
        Maps.settle();
        // With a single tracker the map must centre on it within 0.001 degrees and zoom past level
        // 10.
        assertEquals(LISBOA.getLatitude(), mapView.getMapCenter().getLatitude(), 0.001);
        assertEquals(LISBOA.getLongitude(), mapView.getMapCenter().getLongitude(), 0.001);
        assertTrue(mapView.getZoomLevelDouble() > 10);
    }

    @Test
    public void aTrackerAddedAfterAllWereDeletedShowsOnTheMap() {
        GPSEquip carro = trackerAt("Carro", "912345678", LISBOA);
        ActivityController<EquipsMapActivity> screen = Robolectric.buildActivity(EquipsMapActivity.class).setup();
        MapView mapView = Maps.of(screen.get());
        // The deletion happens while paused, so resume must reload. Afterwards the empty card
        // shows and no marker overlay is left.
        screen.pause();
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.deleteEquip(carro.getRowID());
        db.close();
        screen.resume();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.cv_noequips).getVisibility());
        assertNull(Maps.overlay(mapView, GPSEquipMapOverlay.class));

        // The tracker is added while paused. A successful tap at LISBOA_2 proves the overlay built
        // on resume holds the new marker.
        screen.pause();
        trackerAt("Mota", "934567890", LISBOA_2);
        screen.resume();
        assertTrue(Maps.tap(mapView, Maps.overlay(mapView, GPSEquipMapOverlay.class), LISBOA_2));
    }

    @Test
    public void markersClusterTapsOpenThePopupAndAlertsShowOnTheMap() {
        trackerAt("Carro", "912345678", LISBOA);
        trackerAt("Mota", "934567890", LISBOA_2);
        GPSEquip barco = trackerAt("Barco", "961234567", PORTO);
        GPSEquip jipe = trackerAt("Jipe", "965555555", COIMBRA);
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.insertAlert(barco.getRowID(), 2000L, PORTO.getLatitude(), PORTO.getLongitude(), new Date(3000L), 130,
                GPSEquip.ALERT_EVENT_KEY_T_OVERSPEED);
        db.close();

        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        MapView mapView = Maps.of(map);
        Maps.settle();
        assertEquals(View.GONE, map.findViewById(R.id.cv_noequips).getVisibility());
        GPSEquipMapOverlay markers = Maps.overlay(mapView, GPSEquipMapOverlay.class);

        // PORTO holds a single tracker, so the tap opens the popup rather than zooming into a
        // cluster.
        assertTrue(Maps.tap(mapView, markers, PORTO));
        Maps.settle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.cv_popup).getVisibility());
        assertEquals("Barco", popupText(map, R.id.tv_name));
        // The popup shows the country code in parentheses, apart from the nine-digit local number.
        assertEquals("(+351)", popupText(map, R.id.tv_indi));
        assertEquals("961234567", popupText(map, R.id.tv_tlf));
        assertEquals(GGUtils.formatLatLon(PORTO.getLatitude(), PORTO.getLongitude()), popupText(map, R.id.tv_gps_coords));

        LinearLayout alerts = map.findViewById(R.id.cv_popup).findViewById(R.id.ll_alerts);
        assertEquals(1, alerts.getChildCount());
        View alertRow = alerts.getChildAt(0);
        // Each click on the alert row toggles an alert overlay. The first click adds it and shows
        // the open eye, the second removes it and shows the crossed-out eye.
        assertNull(Maps.overlay(mapView, GPSAlertOverlay.class));
        alertRow.performClick();
        assertNotNull(Maps.overlay(mapView, GPSAlertOverlay.class));
        assertEquals(R.drawable.baseline_visibility_black_18, eyeIcon(alertRow));
        alertRow.performClick();
        assertNull(Maps.overlay(mapView, GPSAlertOverlay.class));
        assertEquals(R.drawable.baseline_visibility_off_black_18, eyeIcon(alertRow));

        // The third click leaves the alert overlay on. Showing another tracker must then remove it
        // and clear the alert rows.
        alertRow.performClick();
        assertTrue(Maps.tap(mapView, markers, COIMBRA));
        Maps.settle();
        assertEquals("Jipe", popupText(map, R.id.tv_name));
        assertEquals(0, alerts.getChildCount());
        assertNull(Maps.overlay(mapView, GPSAlertOverlay.class));

        // The popup's buttons now act on "Jipe", so the expected SMS carries that tracker's
        // number.
        Screens.tapTrackerButtons(map.findViewById(R.id.cv_popup), jipe.getRowID(), "+351965555555: GPAv1 1234 getgps");

        map.findViewById(R.id.ib_closepopup).performClick();
        Maps.settle();
        assertEquals(View.INVISIBLE, map.findViewById(R.id.cv_popup).getVisibility());

        // The zoom is recorded first. Tapping the LISBOA cluster must zoom in by more than five
        // levels and keep the popup closed.
        double zoom = mapView.getZoomLevelDouble();
        assertTrue(Maps.tap(mapView, markers, LISBOA));
        Maps.settle();
        assertTrue(mapView.getZoomLevelDouble() > zoom + 5);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.cv_popup).getVisibility());
    }
}
