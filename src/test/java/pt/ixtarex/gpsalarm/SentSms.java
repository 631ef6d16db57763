package pt.ixtarex.gpsalarm;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's SmsManager shadow keeps only the last text; this one keeps every "to: text".
 * robolectric.properties sets it for all tests; a test clears SENT first.
 */
@Implements(SmsManager.class)
public class SentSms extends ShadowSmsManager {
    static final List<String> SENT = new ArrayList<>();

    @Implementation
    @Override
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        SENT.add(to + ": " + text);
        super.sendTextMessage(to, sc, text, sent, delivered);
    }
}
