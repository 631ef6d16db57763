/*
 * Draws a fixed circle at the coordinates given to the constructor, in the app's primary colour
 * with a black outline. The position is converted from latitude and longitude to screen pixels on
 * each draw, so the circle stays on the spot while the map pans.
 */
package pt.cytafen.core.ggmaps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import pt.cytafen.core.ggstyles.R;

public class GGOSMCircleMarker extends Overlay {

    private double _lat;
    private double _lon;
    private int _markerColor;
    private Paint _paint;
    /**
     * The radius is in raw pixels and is not scaled by screen density, so the circle looks smaller
     * on denser screens.
     */
    private int _markerRadius = 20;
    private Point _position;

    public GGOSMCircleMarker(Context context, double lat, double lon) {
        super();

        _lat = lat;
        _lon = lon;

        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setTextSize(18);
        // This stroke width applies to the black outline below.
        _paint.setStrokeWidth(2);

        _markerColor = ContextCompat.getColor(context, R.color.gg_primary_color);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (_position == null) {
            _position = new Point();
        }

        mapView.getProjection().toPixels(new GeoPoint(_lat, _lon), _position);

        _paint.setColor(_markerColor);
        _paint.setAlpha(150);
        _paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(_position.x, _position.y, _markerRadius, _paint);

        // setColor with an opaque colour also resets the alpha of 150 set above, so the outline is
        // drawn fully opaque.
        _paint.setColor(Color.BLACK);
        _paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(_position.x, _position.y, _markerRadius, _paint);
    }
}
