/*
 * Describes one tracking device: its identity, tlf and indicative, model, password, the times of
 * its last requested, answered and reported location, its coordinates and its recent alerts. Three
 * constructors build it from given values, from a database cursor row with a fixed column order,
 * or as a new device with rowID set to -1. geoPoint exists only when both coordinates are known,
 * so callers must check it for null before placing the device on a map.
 */
package pt.ixtarex.gpsalarm.dto;

import android.database.Cursor;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class GPSEquip {

    /**
     * Model codes held in the model field.
     */
    public static final int MODEL_T_FMB920 = 1;
    public static final int MODEL_R = 2;
    public static final String ALERT_EVENT_KEY_T_UNPLUG = "unplug";
    public static final String ALERT_EVENT_KEY_T_IGNITION = "ignition";
    public static final String ALERT_EVENT_KEY_T_OVERSPEED = "overspeed";
    public static final String ALERT_EVENT_KEY_T_CRASH = "crash";
    public static final String ALERT_EVENT_KEY_T_TOWNING = "towning";

    private long rowID;
    private int model;
    private int state;
    private String name;
    private String tlf;
    private String indicative;
    private String pwd;
    private Double geoLat;
    private Double geoLon;
    private Long geoReqDate;
    private Long geoResDate;
    private Long geoLocDate;
    private GeoPoint geoPoint;
    private boolean isactual;
    private ArrayList<GPSAlert> last_alerts;
    /**
     * -1 means no alert is attached. Only the first constructor sets another value.
     */
    private int alert_type = -1;
    private long alert_id;

    /**
     * Leaves pwd, the request and response times and last_alerts null, so getLastAlerts returns
     * null for objects built here.
     */
    public GPSEquip(long rowID, int model, int state, String name, String nr, String indicative,
                    Double lat, Double lon, Long loc_dh, int alert_type, long alert_id, boolean isactual) {
        this.rowID = rowID;
        this.model = model;
        this.state = state;
        this.name = name;
        this.tlf = nr;
        this.indicative = indicative;
        geoLat = lat;
        geoLon = lon;
        geoLocDate = loc_dh;
        // A point is built only when both coordinates are present; otherwise geoPoint stays null.
        if (geoLat != null && geoLon != null)
            geoPoint = new GeoPoint(geoLat,geoLon);
        this.isactual = isactual;
        this.alert_type = alert_type;
        this.alert_id = alert_id;
    }

    /**
     * Column order: 0 rowID, 1 name, 2 indicative, 3 tlf, 4 model, 5 pwd, 6 request time, 7
     * response time, 8 and 9 latitude and longitude, 10 location time, 11 state. NULL time columns
     * become null, so a missing time stays distinct from zero.
     */
    public GPSEquip(Cursor c, ArrayList<GPSAlert> last_alerts) {
        rowID = c.getLong(0);
        name = c.getString(1);
        indicative = c.getString(2);
        tlf = c.getString(3);
        model = c.getInt(4);
        pwd = c.getString(5);
        geoReqDate = c.isNull(6) ? null : c.getLong(6);
        geoResDate = c.isNull(7) ? null : c.getLong(7);
        // Coordinates are taken only as a pair. One NULL column leaves both fields and geoPoint
        // null.
        if (!c.isNull(8) && !c.isNull(9)) {
            geoLat = c.getDouble(8);
            geoLon = c.getDouble(9);
            geoPoint = new GeoPoint(geoLat,geoLon);
        }
        geoLocDate = c.isNull(10) ? null : c.getLong(10);
        state = c.getInt(11);
        this.last_alerts = last_alerts;
        isactual = true;
    }

    /**
     * For a device being added: it has no name, location or alerts yet, and its rowID is set to
     * -1.
     */
    public GPSEquip(String indicative, String tlf, int model, String pwd) {
        rowID = -1;
        this.indicative = indicative;
        this.tlf = tlf;
        this.pwd = pwd;
        this.model = model;
        isactual = true;
    }

    public String getName() {
        return name;
    }

    public String getTlf() {
        return tlf;
    }

    public int getModel() {
        return model;
    }

    public String getPwd() {
        return pwd;
    }

    public long getRowID() {
        return rowID;
    }

    public Double getGeoLat() {
        return geoLat;
    }

    public Double getGeoLon() {
        return geoLon;
    }

    public Long getGeoReqDate() {
        return geoReqDate;
    }
    public Long getGeoResDate() {
        return geoResDate;
    }

    public Long getGeoLocDate() {
        return geoLocDate;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public String getIndicative() {
        return indicative;
    }

    public int getState() {
        return state;
    }

    /**
     * False only when the first constructor is passed false.
     */
    public boolean isActualLoc() {
        return isactual;
    }

    public ArrayList<GPSAlert> getLastAlerts() {
        return last_alerts;
    }

    public int getAlertType() {
        return alert_type;
    }

    public long getAlertId() {
        return alert_id;
    }

    /**
     * Leaves out pwd, state, isactual and last_alerts.
     */
    @Override
    public String toString() {
        return "GPSEquip{" +
                "rowID=" + rowID +
                ", model=" + model +
                ", name='" + name + '\'' +
                ", tlf='" + tlf + '\'' +
                ", indicative='" + indicative + '\'' +
                ", geoLat=" + geoLat +
                ", geoLon=" + geoLon +
                ", geoReqDate=" + geoReqDate +
                ", geoResDate=" + geoResDate +
                ", geoLocDate=" + geoLocDate +
                ", geoPoint=" + geoPoint +
                ", alert_type=" + alert_type +
                ", alert_id=" + alert_id +
                '}';
    }
}
