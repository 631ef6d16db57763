/*
 * Handles incoming SMS broadcasts by joining the message parts, looking up the sender among the
 * stored equipments and, for a known sender, handing the text to ParseSMS and announcing the
 * update. The update is announced with the app's own broadcast action, carrying the equipment's
 * row id under "equip", which EquipsMapActivity listens for in order to reload its map.
 */
package pt.ixtarex.gpsalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.ParseSMS;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGLogger;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Action of the app-internal broadcast sent after a message from a known equipment has been
     * handled.
     */
    public static final String BR_ACTION_SMS_RECIVE="GSPALARM_SMS_BR";
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle smsBundle = intent.getExtras();
        if (smsBundle != null) {
            SQLiteEquipsDB db = null;
            try {
                Object[] pdus = (Object[]) smsBundle.get("pdus");
                db = new SQLiteEquipsDB(context,2);
                Intent br=new Intent().setAction(BR_ACTION_SMS_RECIVE);
                // The PDUs are the parts of one message; the text is joined and parsed at the last.
                StringBuilder body = new StringBuilder();
                // With three PDUs, i = 0 and 1 only append their text; at i = 2 the full body is
                // complete, and the sender and timestamp of that last part are used. A missing
                // "pdus" extra makes the loop run zero times.
                for (int i = 0; i < (pdus != null ? pdus.length : 0); i++) {
                    SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    body.append(sms.getMessageBody());
                    if (i < pdus.length - 1) {
                        continue;
                    }
                    GPSEquip eq=db.getEquipByPhoneNumber(sms.getOriginatingAddress());
                    if(eq!=null){
                        // For a known sender the ordered SMS broadcast is stopped here, so
                        // lower-priority receivers do not get it. Messages from unknown numbers
                        // pass on unchanged.
                        abortBroadcast();
                        new ParseSMS(context,eq, body.toString(), sms.getTimestampMillis(), db, eq.getModel());
                        br.putExtra("equip",eq.getRowID());
                        context.sendBroadcast(br);
                    }
                }
                db.close();
            } catch (Exception e) {
                // Any failure, such as a bad PDU or a store error, is only logged, and the store
                // is closed if it was opened.
                GGLogger.log_e(getClass().getName(), e.getMessage());
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
