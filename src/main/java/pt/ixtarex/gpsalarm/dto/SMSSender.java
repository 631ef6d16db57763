/*
 * Builds text commands for tracking units and sends them by SMS to the unit's number, formed from
 * its indicative followed by its tlf. T-model commands start with GPAv1 and the unit password,
 * while R-model commands use a fixed prefix. Each public method picks a command by model and
 * passes it to sendsms. When no command is chosen, as with every configuration call on an R unit,
 * cmd stays null and nothing is sent.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SmsManager;

import pt.cytafen.core.ggutils.GGLogger;

public class SMSSender {

    /**
     * Formatted with the unit password, so a password pw gives GPAv1 pw in front of the command
     * word.
     */
    private static final String T_FMB920_CRED = "GPAv1 %s";
    private static final String R_CRED = "G1S630";

    /**
     * A null body is skipped without logging, and callers rely on this when the model has no
     * command. Send failures are caught and logged. No sent or delivery intents are passed, so the
     * result of a send is not reported back.
     */
    private static void sendsms(Context ctx, String rcpt, String sms) {
        if (sms != null) {
            // the message body carries the equipment password, so it is not logged
            GGLogger.log_i(SMSSender.class.getName(),"SEND SMS TO " + rcpt);
            try {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(rcpt, null, sms, null, null);
            } catch (Exception e) {
                GGLogger.log_e(SMSSender.class.getName(),"Exception: " + e.getMessage());
            }
        }
    }

    private static void debugSMS(Context ctx) {

        ContentResolver cr = ctx.getContentResolver();
        String selectionFilter = "creator=?";

        Cursor cur = cr.query(Telephony.Sms.Sent.CONTENT_URI,
                new String[]{Telephony.Sms.Sent.BODY}, selectionFilter,
                new String[]{ctx.getPackageName()}, null);

        while (cur != null && cur.moveToNext()) {
        }
        if (cur != null) cur.close();
    }

    /**
     * Always sends a position request. With askconf a second SMS follows, and for the T model it
     * asks for six parameters.
     */
    public static void gpscoordsrequest(Context ctx, GPSEquip equip, boolean askconf) {
        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {
                cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " getgps";
                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                cmd = R_CRED + " coords";
                break;
            }
        }
        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);

        if (askconf) {

            switch (equip.getModel()) {
                case GPSEquip.MODEL_T_FMB920: {
                    // The six ids are listed in the same order in which the param branch of
                    // ParseSMS reads fields 0 to 5.
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " getparam 11500;50170;11100;11400;11600;11104";
                    break;
                }
                case GPSEquip.MODEL_R: { /* R_G1s630 */
                    cmd = R_CRED + " coords";
                    break;
                }
            }

            sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
        }

    }

    /**
     * With activate true, the command turns the setting on and puts the app's own number from
     * AppConts.getPhoneNr in the 6000 entry. With false, it sends the same entries without a
     * number and with zeros as the enabling values.
     */
    public static void sendConfigUnplug(Context ctx, GPSEquip equip, boolean activate) {

        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {

                if (activate) {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11500:3;6000:" + AppConts.getPhoneNr(ctx) + ";11501:1;11502:0;7036:1;8036:unplug";
                } else {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11500:0;11501:1;11502:0;7036:0;8036:unplug";
                }
                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                // Only logs. cmd stays null, so the sendsms call below sends nothing.
                GGLogger.log_w(SMSSender.class.getName(),"Equipment model is not compatible with this configuration");
                break;
            }
        }

        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
    }

    /**
     * Same pattern as sendConfigUnplug: on sets 50170 to 3 and 7017 to 1 and adds the phone
     * number, and off sets both to 0.
     */
    public static void sendConfigIgnition(Context ctx, GPSEquip equip, boolean actvate) {

        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {

                if (actvate) {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 50170:3;6000:" + AppConts.getPhoneNr(ctx) + ";50171:2;7017:1;8017:ignition";
                } else {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 50170:0;50171:2;7017:0;8017:ignition";
                }
                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                GGLogger.log_w(SMSSender.class.getName(),"Equipment model is not compatible with this configuration");
                break;
            }
        }

        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
    }

    /**
     * Any value of zero or more enables the check and sends that value as the 11104 entry, so 90
     * sends 11104:90. A negative value disables it and sends 11104:0.
     */
    public static void sendConfigOverspeed(Context ctx, GPSEquip equip, int value) {

        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {

                if (value >= 0)
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11100:3;6000:" + AppConts.getPhoneNr(ctx) + ";11104:" + value + ";11103:0;7032:1;8032:overspeed";
                else
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11100:0;11104:0;11103:0;7032:0;8032:overspeed";


                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                GGLogger.log_w(SMSSender.class.getName(),"Equipment model is not compatible with this configuration");
                break;
            }
        }

        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
    }

    /**
     * Activating sends 2500 in the 11402 entry, while deactivating sends 1500 there. Apart from
     * that and the phone number, the two commands differ only in the enabling values.
     */
    public static void sendConfigCrash(Context ctx, GPSEquip equip, boolean actvate) {

        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {

                if (actvate) {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11400:3;6000:" + AppConts.getPhoneNr(ctx) + ";11401:5;11402:2500;11406:0;7037:1;8037:crash";
                } else {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11400:0;11401:5;11402:1500;11406:0;7037:0;8037:crash";
                }
                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                GGLogger.log_w(SMSSender.class.getName(),"Equipment model is not compatible with this configuration");
                break;
            }
        }
        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
    }

    /**
     * Both branches send the same tuning entries. They differ only in the 11600 and 7066 values
     * and in the phone number that activation adds.
     */
    public static void sendConfigTown(Context ctx, GPSEquip equip, boolean actvate) {

        String cmd = null;
        switch (equip.getModel()) {
            case GPSEquip.MODEL_T_FMB920: {

                if (actvate) {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11600:3;6000:" + AppConts.getPhoneNr(ctx) + ";11601:1;11602:5;11603:5;11604:0;11605:0.22;11606:1;11607:1000;7066:1;8066:towning";
                } else {
                    cmd = String.format(T_FMB920_CRED, equip.getPwd()) + " setparam 11600:0;11601:1;11602:5;11603:5;11604:0;11605:0.22;11606:1;11607:1000;7066:0;8066:towning";
                }
                break;
            }
            case GPSEquip.MODEL_R: { /* R_G1s630 */
                GGLogger.log_w(SMSSender.class.getName(),"Equipment model is not compatible with this configuration");
                break;
            }
        }
        sendsms(ctx, equip.getIndicative() + equip.getTlf(), cmd);
    }

}
