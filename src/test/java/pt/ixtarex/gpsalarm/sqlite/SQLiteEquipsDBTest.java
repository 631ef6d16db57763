/*
 * Exercises the tracker database directly: storing and looking up a tracker, reading it through a
 * second, read-only connection, deleting it with its dependent rows, and building a one-day
 * history filtered by point type. Mode 2 opens a writer and mode 1 a reader, and each connection
 * is closed before the next one opens.
 */
package pt.ixtarex.gpsalarm.sqlite;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import pt.ixtarex.gpsalarm.dto.GPSAlert;
import pt.ixtarex.gpsalarm.dto.GPSEquip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SQLiteEquipsDBTest {

    /**
     * Counts every row of a table, whichever tracker it belongs to.
     */
    private static long count(SQLiteEquipsDB db, String table) {
        Cursor c = db.getDB().rawQuery("SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void trackerIsFoundByItsFullNumberSurvivesReopeningAndIsDeletedWithAllItsRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteEquipsDB db = new SQLiteEquipsDB(ctx, 2);
        db.insertEquip("Carro", "+351", "912345678", "1234", GPSEquip.MODEL_T_FMB920, 1000L);
        GPSEquip equip = db.getEquipByPhoneNumber("+351912345678");
        assertEquals("Carro", equip.getName());
        assertEquals(Long.valueOf(1000L), equip.getGeoReqDate());
        assertNull(equip.getGeoLat());
        Cursor alerts = db.getAlerts(equip.getRowID());
        // A new tracker gets its alert-configuration row at once, with every column after the
        // first set to 0.
        assertTrue(alerts.moveToFirst());
        for (int i = 1; i < alerts.getColumnCount(); i++) {
            assertEquals(0, alerts.getLong(i));
        }
        alerts.close();
        // One location and one unplug alert give the tracker rows in t_elocs and t_aunplug, which
        // the delete must remove later.
        db.insertCoords(equip.getRowID(), 2000L, 38.7, -9.1, new Date(3000L), 1);
        db.insertAlert(equip.getRowID(), 2000L, 38.7, -9.1, new Date(3000L), 1, GPSEquip.ALERT_EVENT_KEY_T_UNPLUG);
        db.close();

        // the list and map screens open the same file read-only, after a writer
        SQLiteEquipsDB reader = new SQLiteEquipsDB(ctx, 1);
        GPSEquip again = reader.getEquipByPhoneNumber("+351912345678");
        assertEquals(equip.getRowID(), again.getRowID());
        // The latitude now comes from the inserted coordinates, and the unplug alert is listed
        // among the tracker's last alerts.
        assertEquals(38.7, again.getGeoLat(), 0);
        assertEquals(1, again.getLastAlerts().size());
        // Lookup needs the full number including its prefix; the bare national number finds
        // nothing.
        assertNull(reader.getEquipByPhoneNumber("912345678"));
        reader.close();

        SQLiteEquipsDB writer = new SQLiteEquipsDB(ctx, 2);
        // A second tracker stays in the database, so the counts below show that the delete removed
        // only the first tracker's rows.
        writer.insertEquip("Mota", "+351", "934567890", "9", GPSEquip.MODEL_T_FMB920, 1000L);
        assertTrue(writer.deleteEquip(equip.getRowID()));
        assertNull(writer.getEquipByRowID(equip.getRowID()));
        alerts = writer.getAlerts(equip.getRowID());
        assertFalse(alerts.moveToFirst());
        alerts.close();
        assertEquals(1, count(writer, "t_einfo"));
        assertEquals(1, count(writer, "t_econfigs"));
        assertEquals(0, count(writer, "t_elocs"));
        assertEquals(0, count(writer, "t_aunplug"));
        writer.close();
    }

    @Test
    public void theDayHistoryKeepsOneDayFromItsStartAndOnlyTheAskedPointTypes() {
        SQLiteEquipsDB db = new SQLiteEquipsDB(RuntimeEnvironment.getApplication(), 2);
        db.insertEquip("Carro", "+351", "912345678", "1234", GPSEquip.MODEL_T_FMB920, 1000L);
        long id = db.getEquipByPhoneNumber("+351912345678").getRowID();
        // The start of the history day; day + 86399999 is its last millisecond and day + 86400000
        // the first of the next day.
        long day = 1797465600000L;
        for (long t : new long[]{day - 1, day, day + 86399999L, day + 86400000L}) {
            db.insertCoords(id, t, 38.7, -9.1, new Date(t), 1);
        }
        db.insertAlert(id, day + 5, 38.7, -9.1, new Date(day + 5), 130, GPSEquip.ALERT_EVENT_KEY_T_OVERSPEED);
        db.insertAlert(id, day + 6, 38.7, -9.1, new Date(day + 6), 1, GPSEquip.ALERT_EVENT_KEY_T_CRASH);

        // Of the four coordinates, only day and day + 86399999 fall inside the day; with the
        // alerts at day + 5 and day + 6 that makes four points, and the first and last are the two
        // boundary coordinates.
        ArrayList<GPSEquip> all = db.getEquipHistory(id, day, true, "0,1,2,3,4,5,").getEquips();
        assertEquals(4, all.size());
        assertEquals(Long.valueOf(day), all.get(0).getGeoLocDate());
        assertEquals(Long.valueOf(day + 86399999L), all.get(3).getGeoLocDate());
        // With the third argument true, the last point is marked as the actual location and the
        // point before it is not.
        assertFalse(all.get(2).isActualLoc());
        assertTrue(all.get(3).isActualLoc());

        // The type list "3," keeps only the overspeed alert, and reading it back by its id returns
        // the stored value 130.
        ArrayList<GPSEquip> speed = db.getEquipHistory(id, day, false, "3,").getEquips();
        assertEquals(1, speed.size());
        assertEquals(GPSAlert.ALERT_TYPE_OVERSPEED, speed.get(0).getAlertType());
        assertEquals(130, db.getAlert(speed.get(0).getAlertId(), GPSAlert.ALERT_TYPE_OVERSPEED).getValue());
        db.close();
    }
}
