/*
 * Draws a single alert as a bitmap marker on an osmdroid map. The constructor captures the alert's
 * type and position. On each draw the position is projected to screen pixels with the map's
 * current projection and the icon for that type is painted there, so the marker follows panning
 * and zooming. Normal location alerts have no icon and draw nothing.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import pt.ixtarex.gpsalarm.R;

public class GPSAlertOverlay extends Overlay {

    private Context _ctx;
    private GeoPoint _centerPoint;
    private Paint _paint;
    /**
     * Alert type code copied from the alert; only the five non-location types have a marker image.
     */
    private int type;

    public GPSAlertOverlay(Context ctx,GPSAlert alert) {
        super();
        _ctx = ctx;
        type = alert.getType();
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setAlpha(255);
        // Needs an alert with non-null latitude and longitude, since both are unboxed here.
        _centerPoint = new GeoPoint(alert.getLat(),alert.getLon());
    }

    @Override
    public void draw (Canvas c, MapView m, boolean shadow) {
        Projection p = m.getProjection();
        GeoPoint gpos = new GeoPoint(_centerPoint.getLatitude(),_centerPoint.getLongitude());
        // Passing null lets the projection allocate the result point.
        Point screenPos = p.toPixels(gpos, null);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setAlpha(255);
        Bitmap pic = null;
        switch (type) {
            case GPSAlert.ALERT_TYPE_IGNITION:
                pic = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.alert_ignition);
                break;
            case GPSAlert.ALERT_TYPE_OVERSPEED:
                pic = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.alert_overspeed);
                break;
            case GPSAlert.ALERT_TYPE_CRASH:
                pic = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.alert_crash);
                break;
            case GPSAlert.ALERT_TYPE_TOWING:
                pic = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.alert_towing);
                break;
            case GPSAlert.ALERT_TYPE_UNPLUG:
                pic = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.alert_unplug);
                break;
        }
        // Anchor the marker's bottom centre on the alert position
        if (pic != null) {
            // Example: a 48x64 icon projected to (200, 300) is drawn from (176, 236).
            c.drawBitmap(pic, screenPos.x - (pic.getWidth() / 2),
                    screenPos.y - (pic.getHeight()), _paint);
        }
    }
}
