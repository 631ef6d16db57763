/*
 * Tests SMSReceiver end to end. It builds raw GSM SMS-DELIVER PDUs, sends them in the ordered
 * SMS_RECEIVED broadcast, then reads the tracker back from SQLiteEquipsDB. A priority 0 receiver
 * registered in setup records every SMS that reaches it. An empty passedOn therefore means
 * SMSReceiver stopped the broadcast, and an entry means it let the SMS through. Tests cover
 * position replies, a two-part reply, settings replies updating alert states and the config
 * screen, an alert with its notification, and texts from strangers or not understood.
 */
package pt.ixtarex.gpsalarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

    /**
     * Serves as both the PDU sent time and the time written in the reply texts. Because the two
     * agree, the stored location date can be compared with it directly.
     */
    private static final long FIX_TIME = utc(2026, 12, 17, 10, 20, 30);
    private GPSEquip equip;
    /** SMS broadcasts that went past SMSReceiver to a lower-priority receiver. */
    private final List<Intent> passedOn = new ArrayList<>();

    /**
     * clear() zeroes every field, milliseconds included. The month is shifted by one because
     * Calendar months start at 0, so passing 12 sets month 11.
     */
    private static long utc(int y, int mo, int d, int h, int mi, int s) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(y, mo - 1, d, h, mi, s);
        return c.getTimeInMillis();
    }

    @Before
    public void aTrackerAndAReceiverBelowSMSReceiver() {
        AppConts.acceptTerms(app(), true, "+351987654321");
        equip = Screens.addTracker("Carro", "912345678");
        // At priority 0 this receiver only gets the ordered broadcast if no receiver ahead of it
        // aborts it.
        IntentFilter below = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        below.setPriority(0);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, below);
    }

    /**
     * Builds a swapped-nibble BCD byte: 17 becomes (7 << 4) | 1 = 0x71, and 9 becomes 0x90.
     */
    private static int swapped(int twoDigits) {
        return (twoDigits % 10) << 4 | twoDigits / 10;
    }

    /**
     * A GSM SMS-DELIVER PDU from an international number, 7-bit text, sent at a UTC time; with a
     * user data header (a part of a long message) before the text.
     */
    static byte[] pdu(String from, String text, long sentAt, int... header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A zero service-centre length means the PDU carries no service centre address.
        out.write(0x00);
        // Bit 0x40 of the first octet is the user-data-header indicator, set only when header
        // bytes are given.
        out.write(header.length > 0 ? 0x44 : 0x04);
        String digits = from.replace("+", "");
        // The sender length counts digits, not bytes. 0x91 marks an international number, which is
        // why the "+" is stripped.
        out.write(digits.length());
        out.write(0x91);
        // An odd digit count is padded with F, so every byte holds two digits.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Writes each pair low nibble first: the pair "35" is parsed from "53" as 0x53.
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier and data coding scheme are both 0, the GSM 7-bit default alphabet
        // that the packing below assumes.
        out.write(0x00);
        out.write(0x00);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(sentAt);
        // Seven timestamp octets: a two-digit year, month made 1-based, day, hour, minute, second,
        // and a zero time-zone octet since the time is UTC.
        int[] stamp = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : stamp) {
            out.write(swapped(v));
        }
        // The header's length byte plus its bytes, rounded up to whole septets. Five header bytes
        // give 6 × 8 = 48 bits, and (48 + 6) / 7 = 7 septets.
        int headerSeptets = header.length > 0 ? ((header.length + 1) * 8 + 6) / 7 : 0;
        // The user data length is in septets and covers both the header and the text, one septet
        // per character.
        out.write(headerSeptets + text.length());
        if (header.length > 0) {
            out.write(header.length);
            for (int b : header) {
                out.write(b);
            }
        }
        int bits = 0;
        // Fill bits that make the text start on a septet boundary after the header: 7 × 7 − 48 = 1
        // bit for a five-byte header.
        int nbits = header.length > 0 ? headerSeptets * 7 - (header.length + 1) * 8 : 0;
        for (char ch : text.toCharArray()) {
            // Each character's low 7 bits are appended above the bits already pending, and whole
            // bytes are flushed low byte first.
            bits |= (ch & 0x7F) << nbits;
            nbits += 7;
            while (nbits >= 8) {
                out.write(bits & 0xFF);
                bits >>>= 8;
                nbits -= 8;
            }
        }
        // Writes the last partial byte, or the text's final bits would be lost.
        if (nbits > 0) {
            out.write(bits & 0xFF);
        }
        return out.toByteArray();
    }

    static void receive(String from, String text, long sentAt) {
        receive(pdu(from, text, sentAt));
    }

    /** Delivers the SMS as the system does: the ordered SMS_RECEIVED broadcast with its PDUs. */
    static void receive(Object... pdus) {
        // The "3gpp" format tells the platform to parse the PDUs as GSM messages.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus)
                .putExtra("format", "3gpp");
        // Sent as an ordered broadcast so priorities and aborting apply. The idle lets the
        // receivers and any work they post finish.
        app().sendOrderedBroadcast(sms, null);
        Screens.idle();
    }

    private GPSEquip stored() {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        GPSEquip e = db.getEquipByRowID(equip.getRowID());
        db.close();
        return e;
    }

    private int historyRows() {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        // Counts stored history rows from the start of the day in UTC, the day of every reply in
        // this class.
        int n = db.getEquipHistory(equip.getRowID(), utc(2026, 12, 17, 0, 0, 0), false, "0,1,2,3,4,5,").getEquips().size();
        db.close();
        return n;
    }

    private long overspeedLimit() {
        SQLiteEquipsDB db = new SQLiteEquipsDB(app(), 1);
        // The overspeed limit is read with raw SQL from the config table by the tracker's row id.
        Cursor c = db.getDB().rawQuery("SELECT a_overspeed_val FROM t_econfigs WHERE a_id=?",
                new String[]{"" + equip.getRowID()});
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        db.close();
        return v;
    }

    @Test
    public void aPositionReplyIsStoredStopsTheSmsAndRefreshesTheScreens() {
        // A valid fix must be stored with state 1, add one history row, stop the broadcast and
        // send the refresh broadcast.
        receive("+351912345678", "GPS:1 Sat:7 Lat:38.7 Long:-9.1 Alt:0 Speed:0 Dir:0 Date: 2026/12/17 Time: 10:20:30", FIX_TIME);
        GPSEquip e = stored();
        assertEquals(38.7, e.getGeoLat(), 0);
        assertEquals(-9.1, e.getGeoLon(), 0);
        assertEquals(Long.valueOf(FIX_TIME), e.getGeoLocDate());
        assertEquals(1, e.getState());
        assertEquals(1, historyRows());
        assertTrue(passedOn.isEmpty());
        Intent refresh = null;
        // Keeps the last refresh broadcast sent, which must carry this tracker's row id.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (SMSReceiver.BR_ACTION_SMS_RECIVE.equals(i.getAction())) {
                refresh = i;
            }
        }
        assertEquals(equip.getRowID(), refresh.getLongExtra("equip", -1));

        long later = FIX_TIME + 60000;
        // A reply without a fix sets state 0 and updates the date. The last coordinates stay, and
        // no history row is added.
        receive("+351912345678", "GPS:0 Sat:0 Lat:0 Long:0 Alt:0 Speed:0 Dir:0 Date: 2026/12/17 Time: 10:21:30", later);
        e = stored();
        assertEquals(0, e.getState());
        assertEquals(Long.valueOf(later), e.getGeoLocDate());
        assertEquals(38.7, e.getGeoLat(), 0);
        assertEquals(1, historyRows());
    }

    @Test
    public void aLongReplyInTwoPartsIsParsedWhole() {
        // Both PDUs have the same header except its last byte, 1 then 2. The reply is split
        // mid-text, so it only parses if the parts are joined in order.
        receive(pdu("+351912345678", "GPS:1 Sat:7 Lat:38.7 Long:-9.1 Alt:0 Speed:0 ", FIX_TIME, 0, 3, 7, 2, 1),
                pdu("+351912345678", "Dir:0 Date: 2026/12/17 Time: 10:20:30", FIX_TIME, 0, 3, 7, 2, 2));
        GPSEquip e = stored();
        assertEquals(38.7, e.getGeoLat(), 0);
        assertEquals(Long.valueOf(FIX_TIME), e.getGeoLocDate());
        assertEquals(1, historyRows());
    }

    @Test
    public void settingsRepliesStoreTheAlertStatesAndHideTheWaitingLabel() {
        EquipConfigActivity config = Robolectric.buildActivity(EquipConfigActivity.class,
                new Intent(app(), EquipConfigActivity.class).putExtra("extr_id", equip.getRowID())).setup().get();
        config.findViewById(R.id.rl_unplug).performClick();
        assertEquals(View.VISIBLE, config.findViewById(R.id.tv_wait_unplug).getVisibility());

        // Current time truncated to whole seconds plus a minute. PDU timestamps have second
        // resolution, so the stored date can equal this exactly.
        long answered = System.currentTimeMillis() / 1000 * 1000 + 60000;
        // The unplug settings reply must store state 3 with the SMS time and hide the waiting
        // label the click showed.
        receive("+351912345678", "New value 11500:3;6000:351987654321;11501:1;11502:0;7036:1;8036:unplug", answered);
        assertEquals(3, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName()));
        assertEquals(answered, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_UNPLUG_DH.getName()));
        assertEquals(View.GONE, config.findViewById(R.id.tv_wait_unplug).getVisibility());

        receive("+351912345678", "New value 11100:3;6000:351987654321;11104:80;11103:0;7032:1;8032:overspeed", answered);
        assertEquals(3, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName()));
        assertEquals(80, overspeedLimit());

        // The distinct values 0 to 4 make each parameter's state column visible in the asserts.
        // The same reply also resets the limit to 90.
        receive("+351912345678", "Param ID:11500 Value:0;50170:1;11100:2;11400:3;11600:4;11104:90", answered);
        assertEquals(0, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName()));
        assertEquals(1, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName()));
        assertEquals(2, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName()));
        assertEquals(3, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_CRASH_STATE.getName()));
        assertEquals(4, Screens.alertConfig(equip, SQLiteEquipsDB.COLUMN_CONF_TOWING_STATE.getName()));
        assertEquals(90, overspeedLimit());
    }

    @Test
    public void anAlertIsStoredAndNotifiedAndTheNotificationOpensTheTrackerOnTheMap() {
        Screens.grantAll();
        // The limit is configured as 90 first, so the alert stores it as velConfig and the
        // notification text uses it.
        receive("+351912345678", "Param ID:11500 Value:0;50170:0;11100:3;11400:0;11600:0;11104:90", FIX_TIME);
        receive("+351912345678", "2026/12/17 10:20:30 Lon:-9.1 Lat:38.7 overspeed Val:130", FIX_TIME);

        GPSEquip e = stored();
        assertEquals(1, e.getLastAlerts().size());
        assertEquals(130, e.getLastAlerts().get(0).getValue());
        assertEquals(90, e.getLastAlerts().get(0).getVelConfig());
        assertEquals(38.7, e.getGeoLat(), 0);
        assertEquals(1, historyRows());

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(48);
        assertEquals("Carro", shadowOf(n).getContentTitle().toString());
        assertEquals(app().getString(R.string.alert_overspeed_1, 90, 130), shadowOf(n).getContentText().toString());

        // The notification's content intent targets the map screen. Built from it, the map must
        // open the popup on "Carro".
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EquipsMapActivity.class.getName(), open.getComponent().getClassName());
        EquipsMapActivity map = Robolectric.buildActivity(EquipsMapActivity.class, open).setup().get();
        Screens.idle();
        assertEquals("Carro", ((TextView) map.findViewById(R.id.cv_popup).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.cv_popup).getVisibility());
    }

    @Test
    public void othersSmsAreLeftAloneAndUnknownTrackerTextsChangeNothing() {
        // An SMS from an unknown number is passed on to the lower receiver and stores nothing.
        receive("+351900000000", "GPS:1 Sat:7 Lat:38.7 Long:-9.1 Alt:0 Speed:0 Dir:0 Date: 2026/12/17 Time: 10:20:30", FIX_TIME);
        assertEquals(1, passedOn.size());
        assertNull(stored().getGeoLat());

        // A known tracker's unrecognised text is still stopped, since passedOn stays at 1, but it
        // changes no position and adds no history.
        receive("+351912345678", "Ola, isto nao e um comando", FIX_TIME);
        assertEquals(1, passedOn.size());
        assertNull(stored().getGeoLat());
        assertEquals(0, historyRows());
    }
}
