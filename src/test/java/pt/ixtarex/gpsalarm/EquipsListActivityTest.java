/*
 * Tests the tracker list screen. Setup adds two trackers and gives only "Carro" a position and an
 * unplug alert. Tests reach the list either from the map screen, by building the activity from the
 * intent the map started, or directly. They then read rows through the ListView's adapter. The
 * position filter checkboxes and the refresh broadcast are checked by counting adapter rows.
 */
package pt.ixtarex.gpsalarm;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class EquipsListActivityTest {

    private GPSEquip withGps;

    @Before
    public void twoTrackersOneWithAPositionAndAnAlert() {
        // Empties the recorded outgoing SMS list, so checks on sent messages see only what this
        // test sends.
        SentSms.SENT.clear();
        AppConts.acceptTerms(app(), true, "+351987654321");
        Screens.grantAll();
        withGps = Screens.addTracker("Carro", "912345678");
        Screens.addTracker("Barco", "934567890");
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        // Only "Carro" gets a position and an alert. "Barco" stays without both, which the filters
        // and no-info texts rely on.
        db.insertCoords(withGps.getRowID(), 2000L, 38.7, -9.1, new Date(3000L), 1);
        db.insertAlert(withGps.getRowID(), 2000L, 38.7, -9.1, new Date(3000L), 1, GPSEquip.ALERT_EVENT_KEY_T_UNPLUG);
        db.close();
    }

    private static EquipsListActivity open(Intent intent) {
        return Robolectric.buildActivity(EquipsListActivity.class, intent).setup().get();
    }

    private static ListAdapter rows(EquipsListActivity list) {
        return ((ListView) list.findViewById(R.id.lv_myequips)).getAdapter();
    }

    /**
     * Asks the adapter for a fresh view with no recycled one, so rows can be read without laying
     * out the ListView. Each call builds a new view.
     */
    private static View row(EquipsListActivity list, int position) {
        ListView lv = list.findViewById(R.id.lv_myequips);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTrackersByNameWithTheirPositionAndAlertsAndRowActions() {
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        map.findViewById(R.id.ib_list).performClick();
        // Building the list from the captured intent keeps whatever extras the map's list button
        // put in it.
        EquipsListActivity list = open(shadowOf(app()).getNextStartedActivity());

        assertEquals(2, rows(list).getCount());
        // "Barco" comes first although "Carro" was added first, so rows are ordered by name, not
        // by insertion.
        View barco = row(list, 0);
        assertEquals("Barco", text(barco, R.id.tv_name));
        // A tracker with no position shows the no-info string in both the coordinate and the time
        // fields.
        assertEquals(list.getString(R.string.equip_alert_no_info), text(barco, R.id.tv_gps_coords));
        assertEquals(list.getString(R.string.equip_alert_no_info), text(barco, R.id.tv_gps_dh));
        View carro = row(list, 1);
        assertEquals("Carro", text(carro, R.id.tv_name));
        assertEquals("912345678", text(carro, R.id.tv_tlf));
        assertEquals(GGUtils.formatLatLon(38.7, -9.1), text(carro, R.id.tv_gps_coords));
        LinearLayout alerts = carro.findViewById(R.id.ll_alerts);
        assertEquals(1, alerts.getChildCount());
        assertTrue(Screens.shows(alerts, list.getString(R.string.alert_unplug_1)));
        assertEquals(View.GONE, carro.findViewById(R.id.ib_closepopup).getVisibility());

        Screens.tapTrackerButtons(carro, withGps.getRowID(), "+351912345678: GPAv1 1234 getgps");

        // The tracker is added while the list is open. The row count only changes from 2 to 3
        // after the refresh broadcast is received and the looper runs.
        Screens.addTracker("Mota", "961234567");
        app().sendBroadcast(new Intent(SMSReceiver.BR_ACTION_SMS_RECIVE));
        Screens.idle();
        assertEquals(3, rows(list).getCount());
    }

    @Test
    public void theFiltersKeepTrackersWithWithoutBothOrNoPosition() {
        EquipsListActivity list = open(new Intent(app(), EquipsListActivity.class));
        CheckBox gps = list.findViewById(R.id.cb_filtergps);
        CheckBox noGps = list.findViewById(R.id.cb_filternogps);
        assertEquals(2, rows(list).getCount());
        // Unchecking "no position" leaves only the tracker with a position. Unchecking both
        // filters leaves none. Checking only "no position" leaves "Barco".
        noGps.setChecked(false);
        assertEquals(1, rows(list).getCount());
        assertEquals("Carro", text(row(list, 0), R.id.tv_name));
        gps.setChecked(false);
        assertEquals(0, rows(list).getCount());
        noGps.setChecked(true);
        assertEquals(1, rows(list).getCount());
        assertEquals("Barco", text(row(list, 0), R.id.tv_name));
    }

    @Test
    public void theMapOpensTheListOfTrackersWithoutPosition() {
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
        View noGpsButton = map.findViewById(R.id.bt_viewnogps);
        assertEquals(View.VISIBLE, noGpsButton.getVisibility());
        noGpsButton.performClick();
        EquipsListActivity list = open(shadowOf(app()).getNextStartedActivity());
        // The map's no-position button must open the list with the position filter off and the
        // no-position filter on.
        assertFalse(((CheckBox) list.findViewById(R.id.cb_filtergps)).isChecked());
        assertTrue(((CheckBox) list.findViewById(R.id.cb_filternogps)).isChecked());
        assertEquals(1, rows(list).getCount());
        assertEquals("Barco", text(row(list, 0), R.id.tv_name));
    }
}
