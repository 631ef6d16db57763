/*
 * Robolectric tests for adding and editing a tracker. Adding from the map checks required fields,
 * sends a position request and a settings request, stores the tracker with the default model and
 * an alert row, and closes with RESULT_OK. Editing from the configuration screen keeps the stored
 * country code, locks the password, updates the same row instead of adding one, and shows the new
 * name when the configuration screen resumes.
 */
package pt.ixtarex.gpsalarm;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class EquipEditActivityTest {

    /**
     * Settings request sent after each save, listing the parameter codes the tracker is asked for.
     */
    private static final String GETPARAM = "GPAv1 1234 getparam 11500;50170;11100;11400;11600;11104";

    @Before
    public void acceptTerms() {
        SentSms.SENT.clear();
        AppConts.acceptTerms(app(), true, "+351987654321");
        // All permissions are granted up front, so no permission request interrupts the map
        // screen.
        Screens.grantAll();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addFromTheMapStoresTheTrackerAndAsksItForPositionAndSettings() {
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        // Both add buttons on the map must start EquipEditActivity; the second intent is the one
        // the test continues with.
        map.findViewById(R.id.bt_add).performClick();
        assertEquals(EquipEditActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        map.findViewById(R.id.ib_add).performClick();
        Intent add = shadowOf(app()).getNextStartedActivity();
        assertEquals(EquipEditActivity.class.getName(), add.getComponent().getClassName());

        EquipEditActivity edit = Robolectric.buildActivity(EquipEditActivity.class, add).setup().get();
        Spinner model = edit.findViewById(R.id.sp_type);
        // The model spinner starts on FMB920, and its item id is the model constant.
        assertEquals("FMB920", model.getSelectedItem());
        assertEquals(GPSEquip.MODEL_T_FMB920, model.getSelectedItemId());

        type(edit, R.id.et_name, "Carro");
        // With only the name filled in, saving shows the required-fields message, keeps the screen
        // open and sends nothing.
        shadowOf(edit).clickMenuItem(R.id.menu_new);
        assertTrue(Screens.shows(edit, "Deve preencher todos os campos obrigat\u00f3rios"));
        assertFalse(edit.isFinishing());
        assertTrue(SentSms.SENT.isEmpty());

        type(edit, R.id.et_tlf, "912345678");
        type(edit, R.id.et_pwd, "1234");
        long before = System.currentTimeMillis();
        shadowOf(edit).clickMenuItem(R.id.menu_new);
        // A number typed without a prefix gets +351. A position request is sent first, then the
        // settings request.
        assertEquals(Arrays.asList("+351912345678: GPAv1 1234 getgps", "+351912345678: " + GETPARAM), SentSms.SENT);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        GPSEquip stored = db.getEquipByPhoneNumber("+351912345678");
        assertEquals("Carro", stored.getName());
        assertEquals("1234", stored.getPwd());
        assertEquals(GPSEquip.MODEL_T_FMB920, stored.getModel());
        // The stored position-request time is at least the clock read before saving.
        assertTrue(stored.getGeoReqDate() >= before);
        Cursor alerts = db.getAlerts(stored.getRowID());
        assertTrue(alerts.moveToFirst());
        // The new tracker already has an alert row, and its second column holds 0.
        assertEquals(0, alerts.getInt(1));
        alerts.close();
        db.close();
    }

    @Test
    public void editFromTheConfigurationKeepsTheCountryCodeAndLockedPasswordAndShowsOnReturn() {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        // Stored with +34, so the edit screen must show that prefix instead of the default.
        db.insertEquip("Carro", "+34", "912345678", "1234", GPSEquip.MODEL_T_FMB920, 1000L);
        GPSEquip equip = db.getEquipByPhoneNumber("+34912345678");
        db.close();
        ActivityController<EquipConfigActivity> configScreen = Robolectric.buildActivity(EquipConfigActivity.class,
                new Intent(app(), EquipConfigActivity.class).putExtra("extr_id", equip.getRowID())).setup();
        configScreen.get().findViewById(R.id.rl_editequip).performClick();
        Intent editIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(equip.getRowID(), editIntent.getLongExtra(EquipEditActivity.EXTRA_TOEDIT, -1));
        // The configuration screen is paused and stopped, as if covered by the edit screen, so the
        // test can later bring it back.
        configScreen.pause().stop();

        EquipEditActivity edit = Robolectric.buildActivity(EquipEditActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.et_name);
        EditText pwd = edit.findViewById(R.id.et_pwd);
        assertEquals("Carro", name.getText().toString());
        assertEquals("912345678", ((EditText) edit.findViewById(R.id.et_tlf)).getText().toString());
        assertEquals("+34", ((Spinner) edit.findViewById(R.id.sp_indicativos)).getSelectedItem().toString());
        assertEquals("1234", pwd.getText().toString());
        // The password is shown but cannot be changed when editing.
        assertFalse(pwd.isEnabled());

        name.setText("Carrinha");
        shadowOf(edit).clickMenuItem(R.id.menu_new);
        // Saving an edit sends the same two requests to the stored +34 number.
        assertEquals(Arrays.asList("+34912345678: GPAv1 1234 getgps", "+34912345678: " + GETPARAM), SentSms.SENT);
        db = new SQLiteEquipsDB(app(), 1);
        // Still one tracker after saving, so the edit updated the existing row instead of
        // inserting a new one.
        assertEquals(1, db.getAllGPSEquips(new boolean[]{true, true}).size());
        assertEquals("Carrinha", db.getEquipByRowID(equip.getRowID()).getName());
        assertNotNull(db.getEquipByPhoneNumber("+34912345678"));
        db.close();

        // Bringing the configuration screen back to the front must show the renamed tracker.
        configScreen.restart().start().resume();
        assertEquals("Carrinha", ((TextView) configScreen.get().findViewById(R.id.tv_name)).getText().toString());
    }
}
