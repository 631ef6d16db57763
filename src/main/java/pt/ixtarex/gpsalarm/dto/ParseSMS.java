/*
 * Reads one received SMS text from a tracking unit and writes what it finds to SQLiteEquipsDB for
 * the given equipment. The constructor stores its arguments and parses at once. The T model goes
 * through parse_sms_T, which splits on spaces and uses the first token to tell apart position
 * reports, single setting changes, alerts and full setting listings. Every other model goes
 * through parse_sms_R, which expects comma-separated coordinates. Alerts are also raised as a
 * system notification that opens EquipsMapActivity on this equipment, and text that fits no layout
 * is only logged.
 */
package pt.ixtarex.gpsalarm.dto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pt.ixtarex.gpsalarm.EquipsMapActivity;
import pt.ixtarex.gpsalarm.R;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGLogger;

public class ParseSMS {

    private String sms;
    /**
     * Receipt time of the SMS on the phone, stored with every row. The unit's own timestamp,
     * parsed from the text, is stored separately.
     */
    private long smsDH;
    private GPSEquip equip;
    private SQLiteEquipsDB db;
    private Context ctx;

    /**
     * All parsing and database writes happen inside the constructor, so creating the object is the
     * whole operation and there is no result to read back. Any smsType other than the T model,
     * including unknown values, is handled by the comma-separated R parser.
     */
    public ParseSMS(Context ctx, GPSEquip equip, String sms_body, long smsDT, SQLiteEquipsDB db, int smsType) {

        this.db = db;
        this.equip = equip;
        this.sms = sms_body;
        this.smsDH = smsDT;
        this.ctx = ctx;

        if (smsType == GPSEquip.MODEL_T_FMB920)
            parse_sms_T();
        else
            parse_sms_R();
    }

    /**
     * The first token picks the branch. GPS:0 or GPS:1 with more than ten tokens is a position
     * report, New with more than two is one setting change, a leading date with more than five is
     * an alert, and param with more than two is a full settings listing.
     */
    private void parse_sms_T() {
        String divSMS[] = sms.split(" ");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm:ss", Locale.getDefault());
        // Unit timestamps are read as UTC, so the stored Date does not shift with the phone's time
        // zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dH = null;

        if (divSMS.length > 0) {
            if ((divSMS[0].equals("GPS:0") || divSMS[0].equals("GPS:1")) && divSMS.length > 10) {

                GGLogger.log_i(this.getClass().getName(), " - - - - INFORMATION OF COORDS");

                // -500 is a sentinel below the -180 bound checked later. The catch blocks only
                // log, so a coordinate left unparsed keeps its sentinel and a failed date stays
                // null, and either case skips the insert.
                double lon = -500.0, lat = -500.0;
                int gpsState = -1;
                try {

                    // The date is token 8 and the time is token 10; they are joined with a space
                    // to fit the yyyy/M/d HH:mm:ss pattern. Token 9 is not read.
                    dH = sdf.parse(divSMS[8].trim() + " " + divSMS[10].trim());
                    // Prefixes are stripped after lowercasing, so Lat: and lat: both work. For
                    // example, Lat:38.7 becomes 38.7.
                    lat = Double.parseDouble(divSMS[2].toLowerCase()
                            .replace("lat:", "").trim());
                    lon = Double.parseDouble(divSMS[3].toLowerCase()
                            .replace("long:", "").trim());
                    // Only GPS:0 and GPS:1 reach this point, so gpsState is always 0 or 1 here.
                    gpsState = Integer.parseInt(divSMS[0].toLowerCase().replace("gps:", "").trim());

                } catch (ParseException e) {
                    GGLogger.log_e(this.getClass().getName(), "ParseException: " + e.getMessage());
                } catch (NumberFormatException e) {
                    GGLogger.log_e(this.getClass().getName(), "NumberFormatException: " + e.getMessage());
                }

                if (lat >= -180.0 && lon >= -180.0 && dH != null) {

                    // With gpsState 0 the row is stored without lat/lon, although the coordinates
                    // still had to parse for this point to be reached.
                    if (gpsState == 0) {
                        db.insertCoords(equip.getRowID(), smsDH, dH, gpsState);
                    } else {
                        db.insertCoords(equip.getRowID(), smsDH, lat, lon, dH, gpsState);
                    }
                }

            } else {
                if (divSMS[0].equals("New") && divSMS.length > 2) {
                    GGLogger.log_i(this.getClass().getName(), " - - - - INFORMATION OF CONFIG");

                    // The third token is a semicolon list. Its first entry holds the new state
                    // after a colon, and its last entry holds the event key after a colon. For
                    // a:1;b:2;c:ev, divSTt[1] is 1 and divTt[1] is ev.
                    String state[] = divSMS[2].split(";");
                    String divSTt[] = state[0].split(":");
                    String divTt[] = state[state.length - 1].split(":");
                    // An entry without a colon splits into one element, and reading index 1 would
                    // then throw. Such text is logged and dropped instead.
                    if (divSTt.length < 2 || divTt.length < 2) {
                        GGLogger.log_i(this.getClass().getName(), "UNKNOWN MSG: '" + sms + "'");
                        return;
                    }


                    GGLogger.log_i(this.getClass().getName(), "TYPE: '" + divTt[1] + "'");
                    ContentValues cv = new ContentValues();
                    // Each recognised key writes only its own state and change-time columns.
                    // updatetAlert below is called with whatever cv holds, including when no case
                    // matched.
                    switch (divTt[1]) {
                        case GPSEquip.ALERT_EVENT_KEY_T_UNPLUG: {
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName(), divSTt[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_DH.getName(), smsDH);
                            break;
                        }
                        case GPSEquip.ALERT_EVENT_KEY_T_IGNITION: {
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName(), divSTt[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_DH.getName(), smsDH);
                            break;
                        }
                        case GPSEquip.ALERT_EVENT_KEY_T_CRASH: {
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_STATE.getName(), divSTt[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_DH.getName(), smsDH);
                            break;
                        }
                        case GPSEquip.ALERT_EVENT_KEY_T_TOWNING: {
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_STATE.getName(), divSTt[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_DH.getName(), smsDH);
                            break;
                        }
                        case GPSEquip.ALERT_EVENT_KEY_T_OVERSPEED: {
                            // An overspeed change also carries the limit after a colon in the
                            // third list entry. If that entry or its colon is missing, the case
                            // breaks with cv still empty.
                            if (state.length < 3)
                                break;
                            String dVel[] = state[2].split(":");
                            if (dVel.length < 2)
                                break;
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_VAL.getName(), dVel[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName(), divSTt[1]);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_DH.getName(), smsDH);
                            break;
                        }
                    }

                    db.updatetAlert(equip.getRowID(), cv, smsDH);


                } else {
                    // isValidDate only needs the first token to begin with a yyyy/M/d date, so an
                    // alert is recognised by its leading date rather than by a keyword.
                    if (isValidDate(divSMS[0]) && divSMS.length > 5) {

                        GGLogger.log_i(this.getClass().getName(), " - - - - INFORMATION OF ALERT");

                        double lon = -500.0, lat = -500.0;
                        int value = -1;
                        try {
                            // Alert layout is date 0, time 1, longitude 2, latitude 3, alert type
                            // 4 and value 5. Longitude comes before latitude here, unlike in the
                            // position report, and its prefix is lon: rather than long:.
                            dH = sdf.parse(divSMS[0].trim() + " " + divSMS[1].trim());
                            lat = Double.parseDouble(divSMS[3].toLowerCase().replace("lat:", "").trim());
                            lon = Double.parseDouble(divSMS[2].toLowerCase().replace("lon:", "").trim());
                            // The value is parsed last. If only it fails, the coordinates and date
                            // are already set, so the alert is still stored with value -1.
                            value = Integer.parseInt(divSMS[5].toLowerCase().replace("val:", "").trim());
                        } catch (ParseException e) {
                            GGLogger.log_e(this.getClass().getName(), "ParseException: " + e.getMessage());
                        } catch (NumberFormatException e) {
                            GGLogger.log_e(this.getClass().getName(), "NumberFormatException: " + e.getMessage());
                        }
                        if (lat >= -180.0 && lon >= -180.0 && dH != null) {
                            // The raw token 4 is stored as the alert type. The GPSAlert returned
                            // by insertAlert supplies the notification text.
                            GPSAlert gpsAlert = db.insertAlert(equip.getRowID(), smsDH, lat, lon, dH, value, divSMS[4]);
                            sendNotificationAlert(gpsAlert);
                        }
                    } else {
                        if (divSMS[0].toLowerCase().equals("param") && divSMS.length > 2) {
                            GGLogger.log_i(this.getClass().getName(), " - - - - INFORMATION OF CONFIG ALERTS");

                            // The listing needs at least six semicolon entries, read by position:
                            // unplug, ignition, overspeed state, crash, towing, then the overspeed
                            // limit. Each entry is lowercased, its known prefix is removed, and
                            // the rest is stored as text.
                            String conf[] = divSMS[2].split(";");
                            if (conf.length < 6) {
                                GGLogger.log_i(this.getClass().getName(), "UNKNOWN MSG: '" + sms + "'");
                                return;
                            }
                            ContentValues cv = new ContentValues();
                            // Unlike a single change from the New branch, a listing also sets
                            // every REQUEST_DH column to the receipt time.
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName(), conf[0].toLowerCase().replace("value:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_DH.getName(), smsDH);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_REQUEST_DH.getName(), smsDH);

                            cv.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName(), conf[1].toLowerCase().replace("50170:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_REQUEST_DH.getName(), smsDH);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_DH.getName(), smsDH);

                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName(), conf[2].toLowerCase().replace("11100:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_VAL.getName(), conf[5].toLowerCase().replace("11104:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_REQUEST_DH.getName(), smsDH);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_DH.getName(), smsDH);

                            cv.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_STATE.getName(), conf[3].toLowerCase().replace("11400:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_REQUEST_DH.getName(), smsDH);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_DH.getName(), smsDH);

                            cv.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_STATE.getName(), conf[4].toLowerCase().replace("11600:", "").trim());
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_REQUEST_DH.getName(), smsDH);
                            cv.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_DH.getName(), smsDH);

                            db.updatetAlert(equip.getRowID(), cv, smsDH);

                        } else {
                            GGLogger.log_i(this.getClass().getName(), "UNKNOWN MSG: '" + sms + "'");
                        }
                    }
                }
            }


        } else {
            GGLogger.log_i(this.getClass().getName(), "UNKNOWN MSG: '" + sms + "'");
        }
    }

    private void parse_sms_R() {
        // The R layout puts date and time in field 0, latitude in 1, longitude in 2 and the value
        // in 4. Field 3 is not read.
        String divSMS[] = sms.split(",");
        if (divSMS.length < 5) {
            GGLogger.log_i(this.getClass().getName(), "UNKNOWN MSG: '" + sms + "'");
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date dH = null;
        double lon = -500.0, lat = -500.0;
        int gpsState = -1;
        try {
            dH = sdf.parse(divSMS[0].trim());
            // The prefixes include a trailing space. For example, Lat. 38.7 lowercases to lat.
            // 38.7 and parses as 38.7.
            lat = Double.parseDouble(divSMS[1].toLowerCase().replace("lat. ", "").trim());
            lon = Double.parseDouble(divSMS[2].toLowerCase().replace("long. ", "").trim());
            int val = Integer.parseInt(divSMS[4].toLowerCase().replace("val. ", "").trim());
            // Any positive value collapses to 1, while zero or a negative value is kept, so 3
            // gives 1 and 0 gives 0. Because the value is parsed last, a bad value leaves gpsState
            // at -1 but the row is still inserted.
            gpsState = val > 0 ? 1 : val;
        } catch (ParseException e) {
            GGLogger.log_e(this.getClass().getName(), "ParseException: " + e.getMessage());
        } catch (NumberFormatException e) {
            GGLogger.log_e(this.getClass().getName(), "NumberFormatException: " + e.getMessage());
        }
        if (lat >= -180.0 && lon >= -180.0 && dH != null) {
            db.insertCoords(equip.getRowID(), smsDH, lat, lon, dH, gpsState);
        }
    }

    /**
     * Succeeds when the text begins with a yyyy/M/d date. SimpleDateFormat is lenient by default
     * and parse(String) ignores trailing characters, so out-of-range fields roll over instead of
     * failing.
     */
    private static boolean isValidDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());
        try {
            sdf.parse(date.trim());
            return true;
        } catch (ParseException pe) {
            return false;
        }
    }

    private void sendNotificationAlert(GPSAlert alert) {

        Pair<Integer, String> alertDef = alert.getAlertPicAndMsg(ctx);
        // Tapping the notification opens EquipsMapActivity in a fresh task with this equipment's
        // row id, and the notification then dismisses itself.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx, "gpa_alerts")
                        .setSmallIcon(R.drawable.ic_gpslarm_notyicon)
                        .setContentTitle(equip.getName())
                        .setContentIntent(PendingIntent
                                .getActivity(ctx, 0, new Intent(ctx, EquipsMapActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        .putExtra(EquipsMapActivity.EXTRA_EQUIPID, equip.getRowID()),
                                        PendingIntent.FLAG_UPDATE_CURRENT))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);

        mBuilder.setContentText(alertDef.second);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fixed id of 48, a new alert replaces any alert notification still shown instead
        // of stacking beside it.
        mNotificationManager.notify(48, mBuilder.build());
    }
}
