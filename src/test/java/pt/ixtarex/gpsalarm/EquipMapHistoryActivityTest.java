/*
 * Checks the per-day history map of one tracker. Setup stores one position at local midnight today
 * and an overspeed alert two seconds later. Each test then opens the screen by row id and reads
 * view state. Days are picked through the calendar dialog, which the screen adds under its own
 * class name as the fragment tag. The visibility of the "no points" message shows whether any
 * point of the chosen day and enabled layers is on the map.
 */
package pt.ixtarex.gpsalarm;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.GPSEquipMapOverlay;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class EquipMapHistoryActivityTest {

    /**
     * LISBOA holds the stored position and PORTO the alert, far enough apart that each can be
     * tapped on its own.
     */
    private static final GeoPoint LISBOA = new GeoPoint(38.7, -9.1);
    private static final GeoPoint PORTO = new GeoPoint(41.15, -8.61);
    private GPSEquip equip;
    private Calendar today;

    @Before
    public void aPositionAtMidnightAndAnOverspeedAlertToday() {
        AppConts.acceptTerms(app(), true, "+351987654321");
        Screens.grantAll();
        equip = Screens.addTracker("Carro", "912345678");
        // Truncates the current local time to midnight, so the position lands on the day's first
        // millisecond and the alert, 2000 ms later, on the same day.
        today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 2);
        db.insertCoords(equip.getRowID(), 2000L, LISBOA.getLatitude(), LISBOA.getLongitude(),
                new Date(today.getTimeInMillis()), 1);
        db.insertAlert(equip.getRowID(), 2000L, PORTO.getLatitude(), PORTO.getLongitude(),
                new Date(today.getTimeInMillis() + 2000), 130, GPSEquip.ALERT_EVENT_KEY_T_OVERSPEED);
        db.close();
    }

    /**
     * setup() runs the activity through create, start and resume, so the history is loaded before
     * the test reads any view.
     */
    private EquipMapHistoryActivity open() {
        return Robolectric.buildActivity(EquipMapHistoryActivity.class,
                new Intent(app(), EquipMapHistoryActivity.class).putExtra("extr_id", equip.getRowID())).setup().get();
    }

    /**
     * Returns the empty-message layout's visibility: GONE means at least one point is shown,
     * VISIBLE means none is.
     */
    private static int noPoints(EquipMapHistoryActivity hist) {
        return hist.findViewById(R.id.ll_screenmsg).getVisibility();
    }

    /**
     * The first idle lets the dialog fragment commit, so it can be found by tag. The second idle
     * lets the screen reload after "done".
     */
    private static void pickDay(EquipMapHistoryActivity hist, Calendar day) {
        hist.findViewById(R.id.bt_date).performClick();
        Screens.idle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment) hist.getSupportFragmentManager()
                .findFragmentByTag(EquipMapHistoryActivity.class.getName());
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        Screens.idle();
    }

    @Test
    public void theDayHistoryShowsTheDaysPointsAndAnotherDayPickedOnTheCalendar() {
        EquipMapHistoryActivity hist = open();
        assertEquals("Carro", hist.getTitle().toString());
        assertEquals(View.GONE, noPoints(hist));

        // Cloned so that today stays at midnight for the later pick. Yesterday has no stored rows,
        // so the message must appear.
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(hist, yesterday);
        assertEquals(View.VISIBLE, noPoints(hist));
        pickDay(hist, today);
        assertEquals(View.GONE, noPoints(hist));
    }

    @Test
    public void layerButtonsHideAndShowEachPointTypeAndShowTheirState() {
        EquipMapHistoryActivity hist = open();
        View locs = hist.findViewById(R.id.ib_locs);
        View speed = hist.findViewById(R.id.ib_al_vel);
        assertTrue(locs.isSelected());
        // With locations off, the alert still counts as a point, so the message stays hidden.
        // Turning speed alerts off too leaves nothing. Turning them back on restores the alert.
        locs.performClick();
        assertFalse(locs.isSelected());
        assertEquals(View.GONE, noPoints(hist));
        speed.performClick();
        assertFalse(speed.isSelected());
        assertEquals(View.VISIBLE, noPoints(hist));
        speed.performClick();
        assertTrue(speed.isSelected());
        assertEquals(View.GONE, noPoints(hist));
    }

    @Test
    public void tappingAPointOpensItsPopupWithTheAlertsText() {
        EquipMapHistoryActivity hist = open();
        MapView map = Maps.of(hist);
        Maps.settle();
        GPSEquipMapOverlay points = Maps.overlay(map, GPSEquipMapOverlay.class);

        // The alert marker sits at PORTO, so this tap opens the popup for the alert and not for
        // the position.
        assertTrue(Maps.tap(map, points, PORTO));
        Maps.settle();
        assertEquals(View.VISIBLE, hist.findViewById(R.id.cv_popup).getVisibility());
        assertEquals("Carro", ((TextView) hist.findViewById(R.id.tv_name)).getText().toString());
        TextView alert = hist.findViewById(R.id.tv_alert_text);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // No overspeed limit is configured in this class, so the expected text uses 0 as the first
        // argument and the stored value 130 as the second.
        assertEquals(hist.getString(R.string.alert_overspeed_1, 0, 130), alert.getText().toString());

        // Tapping the plain position reuses the same popup but must hide the alert line left by
        // the previous tap.
        assertTrue(Maps.tap(map, points, LISBOA));
        Maps.settle();
        assertEquals(View.GONE, alert.getVisibility());
    }
}
