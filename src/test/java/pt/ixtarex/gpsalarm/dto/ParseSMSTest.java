/*
 * Feeds tracker SMS texts to the ParseSMS constructor, which parses and writes in one step, and
 * checks what reaches the database. Each test opens a writable SQLiteEquipsDB before it runs and
 * closes it after, stores one tracker of the model under test, then reads the tracker back or
 * counts rows with raw SQL. The cases cover a valid position, malformed positions, an alert of
 * unknown type and incomplete settings replies.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParseSMSTest {

    /**
     * The same fixed receive time is passed to every parse, so no result depends on the clock.
     */
    private static final long SMS_TIME = 1797502830000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SQLiteEquipsDB db;

    @Before
    public void openDb() {
        db = new SQLiteEquipsDB(ctx, 2);
    }

    @After
    public void closeDb() {
        db.close();
    }

    private GPSEquip tracker(int model) {
        db.insertEquip("Carro", "+351", "912345678", "1234", model, 1000L);
        return db.getEquipByPhoneNumber("+351912345678");
    }

    private long count(String table) {
        Cursor c = db.getDB().rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /**
     * Reads the second column of the tracker's alert-configuration row by index, so reordering the
     * columns of getAlerts changes what this checks.
     */
    private long unplugState(GPSEquip e) {
        Cursor c = db.getAlerts(e.getRowID());
        c.moveToFirst();
        long v = c.getLong(1);
        c.close();
        return v;
    }

    @Test
    public void theCommaFormOfModelTwoIsAPositionWithStateOne() {
        GPSEquip e = tracker(GPSEquip.MODEL_R);
        // The comma-separated form takes latitude and longitude from its "lat." and "long."
        // fields; the parse sets state 1 and adds one location row.
        new ParseSMS(ctx, e, "2026-12-17 10:20,lat. 38.7,long. -9.1,x,val. 7", SMS_TIME, db, e.getModel());
        GPSEquip after = db.getEquipByRowID(e.getRowID());
        assertEquals(38.7, after.getGeoLat(), 0);
        assertEquals(-9.1, after.getGeoLon(), 0);
        assertEquals(1, after.getState());
        assertEquals(1, count("t_elocs"));

        // Neither a text missing its trailing fields nor one whose first field is not a date adds
        // a location row, so the count stays at 1.
        new ParseSMS(ctx, e, "2026-12-17 10:20,lat. 38.7,long. -9.1", SMS_TIME, db, e.getModel());
        new ParseSMS(ctx, e, "ontem,lat. 38.7,long. -9.1,x,val. 7", SMS_TIME, db, e.getModel());
        assertEquals(1, count("t_elocs"));
    }

    @Test
    public void malformedPositionsAreNotStored() {
        GPSEquip e = tracker(GPSEquip.MODEL_T_FMB920);
        // Each text fails in its own way: missing fields, an unreadable date, a non-numeric
        // latitude, a lowercase "gps" prefix, and a non-numeric longitude in an alert.
        String[] bad = {
                "GPS:1 Lat:38.7 Long:-9.1",
                "GPS:1 Sat:7 Lat:38.7 Long:-9.1 Alt:0 Speed:0 Dir:0 Date: ontem Time: 10:20:30",
                "GPS:1 Sat:7 Lat:norte Long:-9.1 Alt:0 Speed:0 Dir:0 Date: 2026/12/17 Time: 10:20:30",
                "gps:1 Sat:7 Lat:38.7 Long:-9.1 Alt:0 Speed:0 Dir:0 Date: 2026/12/17 Time: 10:20:30",
                "2026/12/17 10:20:30 Lon:oeste Lat:38.7 overspeed Val:130"};
        for (String sms : bad) {
            new ParseSMS(ctx, e, sms, SMS_TIME, db, e.getModel());
        }
        assertNull(db.getEquipByRowID(e.getRowID()).getGeoLat());
        assertEquals(0, count("t_elocs"));
        assertEquals(0, count("t_aoverspeed"));
    }

    @Test
    public void anAlertOfUnknownTypeMovesThePositionWithoutAnAlertRow() {
        GPSEquip e = tracker(GPSEquip.MODEL_T_FMB920);
        // An unknown event word still moves the tracker and adds a location row but no alert row,
        // so neither the last alerts nor the all-types history list anything.
        new ParseSMS(ctx, e, "2026/12/17 10:20:30 Lon:-9.1 Lat:38.7 meteor Val:1", SMS_TIME, db, e.getModel());
        assertEquals(38.7, db.getEquipByRowID(e.getRowID()).getGeoLat(), 0);
        assertEquals(0, db.getEquipByRowID(e.getRowID()).getLastAlerts().size());
        assertEquals(0, db.getEquipHistory(e.getRowID(), 0, false, "0,1,2,3,4,5,").getEquips().size());
        assertEquals(1, count("t_elocs"));

        new ParseSMS(ctx, e, "2026/12/17 10:20:30 Lon:-9.1 Lat:38.7 crash Val:x", SMS_TIME, db, e.getModel());
        // A non-numeric alert value is stored as -1; the alert itself is still kept.
        assertEquals(-1, db.getEquipByRowID(e.getRowID()).getLastAlerts().get(0).getValue());
    }

    @Test
    public void settingsMessagesThatAreIncompleteChangeNothing() {
        GPSEquip e = tracker(GPSEquip.MODEL_T_FMB920);
        // None of these three incomplete or unexpected replies changes the stored unplug setting.
        new ParseSMS(ctx, e, "New value", SMS_TIME, db, e.getModel());
        new ParseSMS(ctx, e, "New value 11500", SMS_TIME, db, e.getModel());
        new ParseSMS(ctx, e, "Param ID:11500 Value:3;50170:0;11100:3", SMS_TIME, db, e.getModel());
        assertEquals(0, unplugState(e));
        try {
            // A non-numeric value in the pair list can end in an IllegalArgumentException for an
            // empty update; either way the overspeed state and value stay 0.
            new ParseSMS(ctx, e, "New value 11100:3;8032:overspeed", SMS_TIME, db, e.getModel());
        } catch (IllegalArgumentException emptyUpdate) {
            // SMSReceiver catches and logs it
        }
        Cursor c = db.getDB().rawQuery("SELECT a_overspeed_st, a_overspeed_val FROM t_econfigs", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }
}
