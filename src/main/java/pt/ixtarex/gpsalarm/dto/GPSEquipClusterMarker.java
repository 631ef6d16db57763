/*
 * Draws one map marker for either a single GPSEquip or a group of nearby ones, and remembers where
 * it drew so taps can be hit-tested. The constructor seeds the group with one equipment whose
 * point becomes the fixed screen anchor. addMarker appends more equipments and widens a lat/lon
 * envelope, which getBoundingBox returns. drawMarkerOnMap projects the anchor to pixels and draws
 * a numbered circle for two or more equipments or a pin bitmap for one, and each drawing path
 * stores its own click rectangle. isClickOnCulster and isClickOnMarker only return true after the
 * matching drawing path has run at least once.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import pt.ixtarex.gpsalarm.R;

public class GPSEquipClusterMarker extends Overlay {

    private ArrayList<GPSEquip> _equips;
    private GeoPoint _centerPoint;

    private Point _ecraPos;

    private Paint _paint;
    private float _covertMetric;
    private int _primaryColor;
    private int _alertColor;

    private Bitmap _equipmarker;
    private Bitmap _equipmarker_empty;

    private Bitmap[] _alertMarkers;

    private double _minLat;
    private double _maxLat;
    private double _minLon;
    private double _maxLon;

    private Rect _markerClickBox;
    private Rect _clusterClickBox;


    /**
     * The list never starts empty, so drawMarkerOnMap always has at least one equipment to draw.
     * Min and max of both axes start at the seed's coordinates, giving a zero-size envelope until
     * addMarker widens it.
     */
    GPSEquipClusterMarker(Context ctx, GPSEquip initialEquip) {
        _equips = new ArrayList();
        _equips.add(initialEquip);
        _minLat = initialEquip.getGeoLat();
        _maxLat = initialEquip.getGeoLat();
        _minLon = initialEquip.getGeoLon();
        _maxLon = initialEquip.getGeoLon();
        _centerPoint = initialEquip.getGeoPoint();

        // This is the dp-to-pixel factor; for example densityDpi 480 gives 3.0, so the 15 dp label
        // text later becomes 45 px.
        _covertMetric = ctx.getResources().getDisplayMetrics().densityDpi / 160f;

        _primaryColor = ContextCompat.getColor(ctx, R.color.gg_primary_color);
        _alertColor = ContextCompat.getColor(ctx, R.color.alert_color);

        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setAlpha(255);
        _equipmarker = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.equip_marker);
        _equipmarker_empty = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.equip_marker_small_empty);

        // indexado pelo tipo de alerta; o índice 0 (sem alerta) não tem bitmap
        _alertMarkers = new Bitmap[]{null,
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.alert_unplug),
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.alert_ignition),
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.alert_overspeed),
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.alert_crash),
                BitmapFactory.decodeResource(ctx.getResources(), R.drawable.alert_towing)};
    }

    /**
     * Always draws in the unselected style and ignores shadow; GPSEquipMapOverlay calls
     * drawMarkerOnMap directly so it can pass the selection flag.
     */
    @Override
    public void draw(Canvas canvas, MapView osmv, boolean shadow) {
        drawMarkerOnMap(canvas, osmv, false);
    }

    void drawMarkerOnMap(Canvas canvas, MapView osmv, boolean selected) {
        // The screen position is recomputed on every draw from the anchor point, so it follows
        // panning and zoom; the click rectangles built below use this same value.
        _ecraPos = osmv.getProjection().toPixels(new GeoPoint( _centerPoint.getLatitude(), _centerPoint.getLongitude()), null);
        int qt = _equips.size();
        if (qt > 1) {
            drawCluster(canvas, qt);
        } else if (qt == 1) {
            drawEquipMarker(canvas, _equips.get(0), selected);
        }
    }

    // raio mínimo do balão
    private static final int MIN_LABEL = 16;
    // raio máximo do balão
    private static final int MAX_LABEL = 30;
    private void drawCluster(Canvas canvas, int qt) {
        // setup balão
        float radius = Math.max(MIN_LABEL, Math.min(MAX_LABEL, qt));
        // The Paint is shared with drawEquipMarker, so each drawing path sets its own width, style
        // and colour before use.
        _paint.setStrokeWidth(4 * _covertMetric);
        _paint.setTextSize(15 * _covertMetric);
        // draw balão original
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setColor(Color.WHITE);
        canvas.drawCircle(_ecraPos.x, _ecraPos.y, radius* _covertMetric , _paint);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(_primaryColor);
        canvas.drawCircle(_ecraPos.x, _ecraPos.y, radius* _covertMetric, _paint);

        // setup label
        String label = String.format("%d", qt);
        Rect boundsLabel = new Rect();
        _paint.getTextBounds(label, 0, label.length(), boundsLabel);
        // draw label
        _paint.setStrokeWidth(1 * _covertMetric);
        _paint.setColor(Color.WHITE);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Subtracting the text bounds' exact centre from the anchor centres the count both
        // horizontally and vertically, because the baseline-relative bounds have a negative top.
        canvas.drawText(label, _ecraPos.x - boundsLabel.exactCenterX(), _ecraPos.y - boundsLabel.exactCenterY(), _paint);

        // area para clique
        _clusterClickBox = new Rect((int)( _ecraPos.x - radius *  _covertMetric),
                (int)( _ecraPos.y - radius *  _covertMetric),
                (int)( _ecraPos.x + radius *  _covertMetric),
                (int)( _ecraPos.y + radius *  _covertMetric));
    }

    private void drawEquipMarker(Canvas canvas, GPSEquip equip, boolean selected) {
        _paint.setAlpha(255);
        // circulo à volta do marker
        if (selected) {
            _paint.setStrokeWidth(6 * _covertMetric);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setColor(equip.getAlertType() > 0 ? _alertColor : _primaryColor);
            canvas.drawCircle(_ecraPos.x, _ecraPos.y, 4 * _covertMetric, _paint);
            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(Color.WHITE);
            canvas.drawCircle(_ecraPos.x, _ecraPos.y, 4 * _covertMetric, _paint);
        }
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Without an alert, the full pin is drawn when isActualLoc is true and the empty variant
        // otherwise. Each bitmap is drawn with its bottom centre on the point.
        if (equip.getAlertType() <= 0) {
            if (equip.isActualLoc()) {
                canvas.drawBitmap(_equipmarker, _ecraPos.x - _equipmarker.getWidth() / 2, _ecraPos.y - _equipmarker.getHeight(), _paint);
            } else {
                canvas.drawBitmap(_equipmarker_empty, _ecraPos.x - _equipmarker_empty.getWidth() / 2, _ecraPos.y - _equipmarker_empty.getHeight(), _paint);
            }
        } else {
            // The alert type is used directly as an index into _alertMarkers, so only types 1 to 5
            // have an image.
            canvas.drawBitmap(_alertMarkers[equip.getAlertType()],
                            _ecraPos.x - _alertMarkers[equip.getAlertType()].getWidth() / 2,
                            _ecraPos.y - _alertMarkers[equip.getAlertType()].getHeight(), _paint);
        }
        // área para clique
        _markerClickBox = new Rect(_ecraPos.x - _equipmarker.getWidth() / 2 - 2,
                _ecraPos.y - _equipmarker.getHeight() - 2,
                _ecraPos.x + _equipmarker.getWidth() / 2 + 2,
                _ecraPos.y + 2);
    }

    /**
     * Only the envelope grows; the anchor stays at the seed's point, so the circle does not move
     * to the middle of the group.
     */
    void addMarker(GPSEquip equipMarker) {
        _equips.add(equipMarker);
        if (equipMarker.getGeoLat() < _minLat) {
            _minLat = equipMarker.getGeoLat();
        }
        if (equipMarker.getGeoLat() > _maxLat) {
            _maxLat = equipMarker.getGeoLat();
        }
        if (equipMarker.getGeoLon() < _minLon) {
            _minLon = equipMarker.getGeoLon();
        }
        if (equipMarker.getGeoLon() > _maxLon) {
            _maxLon = equipMarker.getGeoLon();
        }
    }

    int getCount() {
        return _equips.size();
    }

    /**
     * Arguments go in north, east, south, west order, as osmdroid's BoundingBox expects; for a
     * single equipment the box collapses to one point.
     */
    BoundingBox getBoundingBox() {
        return new BoundingBox(_maxLat, _maxLon, _minLat, _minLon);
    }

    /**
     * Bounds are inclusive on all four sides. Returns false until drawCluster has set the
     * rectangle, which only happens for groups of two or more.
     */
    boolean isClickOnCulster(float x, float y) {
        if (_ecraPos != null && _clusterClickBox != null) {
            if (_clusterClickBox.left <= x && _clusterClickBox.right >= x
                    && _clusterClickBox.top <= y && _clusterClickBox.bottom >= y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same inclusive test against the rectangle from drawEquipMarker, which is only built
     * when the group holds exactly one equipment.
     */
    boolean isClickOnMarker(float x, float y) {
        if (_ecraPos != null && _markerClickBox != null) {
            if (_markerClickBox.left <= x && _markerClickBox.right >= x
                    && _markerClickBox.top <= y && _markerClickBox.bottom >= y) {
                return true;
            }
        }
        return false;
    }

    GeoPoint getCLusterLoc() {
        return _centerPoint;
    }

    /**
     * Index 0 is the seed from the constructor; GPSEquipMapOverlay uses it to decide selection and
     * to report taps on a single marker.
     */
    GPSEquip getEquip(int idx) {
        return _equips.get(idx);
    }
}
