/*
 * Holds one tracker alert: its GPS time, position, type code and reading, plus the configured
 * speed limit for overspeed alerts. It is built either from values or from a database cursor row.
 * getAlertPicAndMsg turns the type and value into an icon and a localized line for the equipment
 * list, and GPSAlertOverlay reads the type and position to place a map marker.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import pt.ixtarex.gpsalarm.R;

public class GPSAlert {

    /**
     * Type codes. The cursor constructor takes the type from its caller rather than from the row.
     */
    public static final int ALERT_TYPE_NORMAL_LOCATION = 0;
    public static final int ALERT_TYPE_UNPLUG = 1;
    public static final int ALERT_TYPE_IGNITION = 2;
    public static final int ALERT_TYPE_OVERSPEED = 3;
    public static final int ALERT_TYPE_CRASH = 4;
    public static final int ALERT_TYPE_TOWING = 5;

    private Long alert_gpsdate;
    private Double alert_lat;
    private Double alert_lon;
    private int alert_type;
    private int alert_value;
    /**
     * Configured limit, meaningful only for overspeed alerts. It is -1 when a cursor row of
     * another type built the alert.
     */
    private int alert_velconfig;

    public GPSAlert(Long gps_datetime, Double alert_lat, Double alert_lon,
                    int alert_type, int alert_value, int alert_velconfig) {
        alert_gpsdate = gps_datetime;
        this.alert_lat = alert_lat;
        this.alert_lon = alert_lon;
        this.alert_type = alert_type;
        this.alert_value = alert_value;
        this.alert_velconfig = alert_velconfig;
    }

    /**
     * Reads columns 1, 3, 4 and 5 as time, value, latitude and longitude. Column 6 is read only
     * for overspeed, so queries for other alert types need not provide it. Columns 0 and 2 are not
     * used.
     */
    public GPSAlert(Cursor c, int alert_type) {
        this.alert_type = alert_type;
        alert_gpsdate = c.getLong(1);
        alert_value = c.getInt(3);
        alert_lat = c.getDouble(4);
        alert_lon = c.getDouble(5);
        if (alert_type == ALERT_TYPE_OVERSPEED)
            alert_velconfig = c.getInt(6);
        else
            alert_velconfig = -1;
    }


    public Long getDate(){
        return alert_gpsdate;
    }

    public Double getLat() {
        return alert_lat;
    }

    public Double getLon() {
        return alert_lon;
    }

    public int getType() {
        return alert_type;
    }

    public int getValue() {
        return alert_value;
    }

    public int getVelConfig() {
        return alert_velconfig;
    }

    /**
     * Returns the drawable id and the message. Overspeed picks its string by comparing the value
     * with the limit: a limit of 90 and a value of 110 give alert_overspeed_1 formatted with (90,
     * 110), while a value of 80 gives alert_overspeed_0. Unplug and ignition use their _1 string
     * only when the value is exactly 1. Normal location and any unknown type fall through to (0,
     * "").
     */
    public Pair<Integer,String> getAlertPicAndMsg(Context ctx) {
        int pic = 0;
        String msg = "";
        switch (alert_type) {
            case ALERT_TYPE_OVERSPEED:
                if (alert_value > alert_velconfig)
                    msg = ctx.getString(R.string.alert_overspeed_1, alert_velconfig, alert_value);
                else
                    msg = ctx.getString(R.string.alert_overspeed_0, alert_velconfig, alert_value);
                pic = R.drawable.baseline_report_black_24;
                break;
            case ALERT_TYPE_UNPLUG:
                if (alert_value == 1)
                    msg = ctx.getString(R.string.alert_unplug_1);
                else
                    msg = ctx.getString(R.string.alert_unplug_0);
                pic = R.drawable.baseline_battery_alert_black_24;
                break;
            case ALERT_TYPE_IGNITION:
                if (alert_value == 1)
                    msg = ctx.getString(R.string.alert_ignition_1);
                else
                    msg = ctx.getString(R.string.alert_ignition_0);
                pic = R.drawable.baseline_vpn_key_black_24;
                break;
            case ALERT_TYPE_CRASH:
                msg = ctx.getString(R.string.alert_crash_title);
                pic = R.drawable.baseline_crash_car_black_24;
                break;
            case ALERT_TYPE_TOWING:
                msg = ctx.getString(R.string.alert_towing_title);
                pic = R.drawable.baseline_local_parking_black_24;
                break;
        }

        return new Pair<>(pic,msg);
    }
}
