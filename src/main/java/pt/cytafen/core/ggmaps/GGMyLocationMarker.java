/*
 * Draws the device position on an osmdroid map as two layers: a translucent circle whose radius is
 * the fix accuracy in meters converted to screen pixels at the current zoom, then a solid dot with
 * a white outline. One Paint is shared by every draw step, so each step sets its own colour, alpha
 * and style first. changeLocation swaps the Location that the next draw call reads.
 */
package pt.cytafen.core.ggmaps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import pt.cytafen.core.ggstyles.R;

public class GGMyLocationMarker extends Overlay {

    private int _markerColor;
    private Paint _paint;
    private Point _position;
    private float _locMarkerRadius;
    private float _locMarkerStroke;
    private Location _loc;

    public GGMyLocationMarker(Context context, Location loc) {
        super();
        _loc = loc;
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // densityDpi / 160 converts dp to px; at 480 dpi density is 3, so the dot is 30 px with a
        // 6 px stroke.
        float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        _locMarkerRadius = 10 * density;
        _locMarkerStroke = 2 * density;
        _markerColor = ContextCompat.getColor(context, R.color.gg_primary_color);
    }

    public void changeLocation (Location loc)
    {
        _loc = loc;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The Point is allocated once and reused on every frame.
        if (_position == null) {
            _position = new Point();
        }

        // _loc must be non-null here.
        mapView.getProjection().toPixels(new GeoPoint(_loc.getLatitude(), _loc.getLongitude()), _position);

        // Draw location on map
        _paint.setColor(_markerColor);

        // Calculate the meters per pixel ratio
        // and get the circle radius
        float accuracy =
                _loc.getAccuracy() /
                (float) TileSystem.GroundResolution(_loc.getLatitude(), mapView.getZoomLevelDouble());

        _paint.setAlpha(20);
        _paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(_position.x, _position.y, accuracy, _paint);

        _paint.setAlpha(50);
        _paint.setStrokeWidth(_locMarkerStroke);
        _paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(_position.x, _position.y, accuracy, _paint);

        // draw the location dot

        _paint.setAlpha(250);
        _paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(_position.x, _position.y, _locMarkerRadius, _paint);

        // Color.WHITE is opaque, so this outline is drawn at full alpha.
        _paint.setColor(Color.WHITE);
        _paint.setStrokeWidth(_locMarkerStroke);
        _paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(_position.x, _position.y, _locMarkerRadius, _paint);
    }
}
