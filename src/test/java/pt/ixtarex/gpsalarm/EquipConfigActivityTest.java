/*
 * Robolectric tests for the tracker configuration screen. Each test starts from cleared sent SMS,
 * accepted terms with the user's own number, and one stored tracker; alert columns are written
 * straight to the database. The tests check the SMS each row sends, the request time stored, the
 * waiting labels that show until an answer at least as recent as the request arrives, the speed
 * dialog's input checks, and delete's confirm dialog.
 */
package pt.ixtarex.gpsalarm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.fragments.GGFragmentConfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class EquipConfigActivityTest {

    /**
     * Prefix of every configuration SMS: the tracker's number with +351 added, then the command
     * with the stored password.
     */
    private static final String TO = "+351912345678: GPAv1 1234 setparam ";
    private GPSEquip equip;

    @Before
    public void aTracker() {
        SentSms.SENT.clear();
        AppConts.acceptTerms(app(), true, "+351987654321");
        equip = Screens.addTracker("Carro", "912345678");
    }

    /**
     * Opens the screen for this tracker by passing its row id in the extr_id extra.
     */
    private EquipConfigActivity open() {
        return Robolectric.buildActivity(EquipConfigActivity.class,
                new Intent(app(), EquipConfigActivity.class).putExtra("extr_id", equip.getRowID())).setup().get();
    }

    /**
     * Writes alert columns directly, as an answer from the tracker would, without going through
     * the screen.
     */
    private void storeConfig(ContentValues values) {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.updatetalert_rqdate(equip.getRowID(), values);
        db.close();
    }

    /**
     * The SMS-received broadcast makes the open screen reload its state; idle lets the pending
     * work run before the test checks views.
     */
    private static void refresh() {
        app().sendBroadcast(new Intent(SMSReceiver.BR_ACTION_SMS_RECIVE));
        Screens.idle();
    }

    private static int visibility(EquipConfigActivity c, int id) {
        return c.findViewById(id).getVisibility();
    }

    @Test
    public void tappingARowSendsTheOppositeStateAndWaitsForTheAnswer() {
        ContentValues unplugOn = new ContentValues();
        unplugOn.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName(), 1);
        storeConfig(unplugOn);
        EquipConfigActivity config = open();
        assertEquals("Carro", ((TextView) config.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("+351912345678", ((TextView) config.findViewById(R.id.tv_tlf)).getText().toString());
        assertEquals("FMB920", ((TextView) config.findViewById(R.id.tv_model)).getText().toString());
        assertTrue(((Switch) config.findViewById(R.id.sw_status_unplug)).isChecked());
        assertFalse(((Switch) config.findViewById(R.id.sw_status_ignition)).isChecked());
        assertEquals(View.GONE, visibility(config, R.id.tv_wait_ignition));

        long before = System.currentTimeMillis();
        config.findViewById(R.id.rl_ignition).performClick();
        // Ignition starts off, so its row sends the switching-on form, which carries the user's
        // accepted number without the plus sign.
        assertEquals(Collections.singletonList(TO + "50170:3;6000:351987654321;50171:2;7017:1;8017:ignition"), SentSms.SENT);
        // The request time stored for ignition is checked against the clock read before the tap.
        long requested = Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_IGNITION_REQUEST_DH.getName());
        assertTrue(requested >= before);
        assertEquals(View.VISIBLE, visibility(config, R.id.tv_wait_ignition));

        config.findViewById(R.id.rl_unplug).performClick();
        // Unplug was stored on, so its row sends the switching-off form, with no phone number.
        assertEquals(TO + "11500:0;11501:1;11502:0;7036:0;8036:unplug", SentSms.SENT.get(1));

        ContentValues answer = new ContentValues();
        answer.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName(), 1);
        // An answer time one millisecond after the request is enough to hide the ignition label.
        // Unplug has no answer yet, so its label stays visible.
        answer.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_DH.getName(), requested + 1);
        storeConfig(answer);
        refresh();
        assertEquals(View.GONE, visibility(config, R.id.tv_wait_ignition));
        assertTrue(((Switch) config.findViewById(R.id.sw_status_ignition)).isChecked());
        assertEquals(View.VISIBLE, visibility(config, R.id.tv_wait_unplug));
    }

    @Test
    public void theWaitingLabelHidesOnceTheAnswerIsAtLeastTheRequest() {
        EquipConfigActivity config = open();
        // times either side of 2^31 ms, where an int reading of the columns turns negative
        long[][] requestAnswer = {{2147483000L, 2147484000L}, {2147484000L, 2147484000L}, {2147484000L, 2147483000L}};
        // The label hides when the answer is at least the request: the earlier and the equal
        // request give GONE, and the answer before the request gives VISIBLE.
        int[] expected = {View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < expected.length; i++) {
            ContentValues v = new ContentValues();
            v.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_REQUEST_DH.getName(), requestAnswer[i][0]);
            v.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_DH.getName(), requestAnswer[i][1]);
            storeConfig(v);
            refresh();
            assertEquals("case " + i, expected[i], visibility(config, R.id.tv_wait_crash));
        }
    }

    private DialogFragment speedDialog(EquipConfigActivity config) {
        config.findViewById(R.id.rl_overspeed).performClick();
        Screens.idle();
        // The screen shows its dialogs under its own class name as fragment tag.
        return (DialogFragment) config.getSupportFragmentManager().findFragmentByTag(EquipConfigActivity.class.getName());
    }

    @Test
    public void theSpeedDialogSendsOffAListedSpeedOrAnotherNumberAndRejectsBadInput() {
        EquipConfigActivity config = open();
        DialogFragment speed = speedDialog(config);
        Dialog d = speed.getDialog();
        Spinner entries = d.findViewById(R.id.sp_vel);
        // Cancel sends nothing and stores no overspeed request time.
        d.findViewById(R.id.bt_cancel).performClick();
        Screens.idle();
        assertTrue(SentSms.SENT.isEmpty());
        assertEquals(0, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_REQUEST_DH.getName()));

        d = speedDialog(config).getDialog();
        // OK with the first entry selected sends the switching-off form and still records a
        // request time.
        d.findViewById(R.id.bt_ok).performClick();
        assertEquals(TO + "11100:0;11104:0;11103:0;7032:0;8032:overspeed", SentSms.SENT.get(0));
        assertTrue(Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_REQUEST_DH.getName()) > 0);
        assertEquals(View.VISIBLE, visibility(config, R.id.tv_wait_overspeed));

        d = speedDialog(config).getDialog();
        entries = d.findViewById(R.id.sp_vel);
        // Entry 2 sends speed 90 in the switching-on form.
        entries.setSelection(2);
        d.findViewById(R.id.bt_ok).performClick();
        assertEquals(TO + "11100:3;6000:351987654321;11104:90;11103:0;7032:1;8032:overspeed", SentSms.SENT.get(1));

        d = speedDialog(config).getDialog();
        entries = d.findViewById(R.id.sp_vel);
        // The last entry reveals the free-number field. An empty value and "muito" each show the
        // error, keep the dialog open and send nothing; 75 is then accepted.
        entries.setSelection(entries.getCount() - 1);
        Screens.idle();
        EditText other = d.findViewById(R.id.et_other);
        assertEquals(View.VISIBLE, other.getVisibility());
        d.findViewById(R.id.bt_ok).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_error).getVisibility());
        other.setText("muito");
        d.findViewById(R.id.bt_ok).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_error).getVisibility());
        assertTrue(d.isShowing());
        assertEquals(2, SentSms.SENT.size());
        other.setText("75");
        d.findViewById(R.id.bt_ok).performClick();
        assertEquals(TO + "11100:3;6000:351987654321;11104:75;11103:0;7032:1;8032:overspeed", SentSms.SENT.get(2));
    }

    /**
     * Taps delete and returns the confirm dialog shown under the screen's class-name tag.
     */
    private AlertDialog confirmDialog(EquipConfigActivity config) {
        config.findViewById(R.id.rl_delete).performClick();
        Screens.idle();
        GGFragmentConfirm confirm = (GGFragmentConfirm) config.getSupportFragmentManager()
                .findFragmentByTag(EquipConfigActivity.class.getName());
        return (AlertDialog) confirm.getDialog();
    }

    @Test
    public void deleteAsksFirstThenRemovesTheTrackerAndTurnsItsAlertsOff() {
        ContentValues on = new ContentValues();
        on.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName(), 1);
        on.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName(), 1);
        storeConfig(on);
        EquipConfigActivity config = open();

        AlertDialog ask = confirmDialog(config);
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), config.getString(R.string.config_action_delete_title)));
        assertTrue(Screens.shows(ask.getWindow().getDecorView(), config.getString(R.string.config_action_delete_msg)));
        // Declining leaves the screen open and sends nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idle();
        assertFalse(config.isFinishing());
        assertTrue(SentSms.SENT.isEmpty());

        // Confirming closes the screen and sends one switching-off SMS for each alert stored on,
        // unplug before overspeed. It also leaves neither the tracker row nor any alert rows.
        confirmDialog(config).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(config.isFinishing());
        assertEquals(Arrays.asList(TO + "11500:0;11501:1;11502:0;7036:0;8036:unplug",
                TO + "11100:0;11104:0;11103:0;7032:0;8032:overspeed"), SentSms.SENT);
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        assertNull(db.getEquipByRowID(equip.getRowID()));
        Cursor alerts = db.getAlerts(equip.getRowID());
        assertEquals(0, alerts.getCount());
        alerts.close();
        db.close();
    }
}
