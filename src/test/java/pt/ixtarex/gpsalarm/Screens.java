package pt.ixtarex.gpsalarm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.config.Configuration;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;

import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's permissions, a stored tracker, and a screen's visible texts. */
final class Screens {
    static final String[] PERMISSIONS = {
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores an FMB920 tracker "+351" + number with password 1234, as the edit screen does. */
    static GPSEquip addTracker(String name, String number) {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.insertEquip(name, "+351", number, "1234", GPSEquip.MODEL_T_FMB920, 1000L);
        GPSEquip equip = db.getEquipByPhoneNumber("+351" + number);
        db.close();
        return equip;
    }

    /** A stored alert-configuration column (SQLiteEquipsDB.getAlerts) of a tracker. */
    static long alertConfig(GPSEquip equip, String column) {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        Cursor c = db.getAlerts(equip.getRowID());
        c.moveToFirst();
        long value = c.getLong(c.getColumnIndex(column));
        c.close();
        db.close();
        return value;
    }

    /**
     * Taps a tracker's three buttons (a list row or the map's popup): the position request SMS,
     * then its configuration and its day history, each opened for the tracker's row id.
     */
    static void tapTrackerButtons(View buttons, long rowId, String sms) {
        buttons.findViewById(R.id.bt_locsync).performClick();
        assertEquals(Collections.singletonList(sms), SentSms.SENT);
        buttons.findViewById(R.id.bt_config).performClick();
        Intent config = shadowOf(app()).getNextStartedActivity();
        assertEquals(EquipConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals(rowId, config.getLongExtra(EquipConfigActivity.EXTRA_GPSEQUIP_ID, -1));
        buttons.findViewById(R.id.bt_hist).performClick();
        Intent hist = shadowOf(app()).getNextStartedActivity();
        assertEquals(EquipMapHistoryActivity.class.getName(), hist.getComponent().getClassName());
        assertEquals(rowId, hist.getLongExtra(EquipMapHistoryActivity.EXTRA_GPSEQUIP_ID, -1));
    }

    /** Grants the app's permissions; with storage granted, screens build osmdroid maps. */
    static void grantAll() {
        offline();
        shadowOf(app()).grantPermissions(PERMISSIONS);
    }

    /** Any tile download osmdroid would start goes to a closed loopback port. */
    static void offline() {
        Configuration.getInstance().setHttpProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a shown TextView of the activity's window says exactly this text. */
    static boolean shows(Activity activity, String text) {
        idle();
        return shows(activity.getWindow().getDecorView(), text);
    }

    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Screens() {
    }
}
