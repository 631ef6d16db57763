/*
 * Turns a list of GPSEquip into cluster markers for the current view, draws them on an osmdroid
 * map and routes taps to a listener. draw rebuilds the markers only when the integer zoom changes,
 * on the first draw, or after updateEquips or setSelected set the rebuild flag, and never while
 * the map animates. rebuildClusters groups equipments greedily by ground distance, derived from a
 * fixed on-screen radius, and always adds the selected equipment last as its own marker.
 * onSingleTapUp walks the markers in reverse so the one drawn on top is tested first.
 */
package pt.ixtarex.gpsalarm.dto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import pt.cytafen.core.ggutils.GGLogger;

public class GPSEquipMapOverlay extends Overlay {

    private int _lastMapZoom;
    private Paint _paint;
    private double _clusterRadPX;
    private boolean _clustering;
    private boolean _recalcMarkersClusters;

    private ArrayList<GPSEquip> _allEquips;
    private ArrayList<GPSEquipClusterMarker> _clusterMarkers;
    private Rect _mapViewRectPx;
    private OnClusterClickListener _markerClick;
    private long _selEquipID;

    private Context _ctx;

    /**
     * Replaces the list by reference and only flags a rebuild; the new markers appear on the next
     * draw.
     */
    public void updateEquips(ArrayList<GPSEquip> allEquips, boolean clustering) {
        _allEquips = allEquips;
        _recalcMarkersClusters = true;
        _clustering = clustering;
    }

    public interface OnClusterClickListener {
        void onSingleMarkerClick(GPSEquip equip);
        void onClusterMarkerClick(BoundingBox bb);
        void onNotthingClick();
    }

    public GPSEquipMapOverlay(Context ctx, ArrayList<GPSEquip> allEquips, boolean clustering, OnClusterClickListener markerClick) {
        _ctx = ctx;
        _allEquips = allEquips;
        _clustering = clustering;
        float covert = ctx.getResources().getDisplayMetrics().densityDpi / 160f;
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paint.setTextSize(13*covert);
        _paint.setStrokeWidth(2*covert);
        // The grouping distance is 48 dp, converted to pixels here and to metres on each rebuild
        // in calcClusterDistance.
        _clusterRadPX = 48f * covert;
        // força cálculo dos markers
        _lastMapZoom = -1;
        _selEquipID = -1;
        _clusterMarkers = new ArrayList<>();
        _markerClick = markerClick;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // nova zona visível?
        if (_mapViewRectPx == null) _mapViewRectPx = mapView.getIntrinsicScreenRect(null);
        BoundingBox mapRect = mapView.getBoundingBox();
        // novo zoom ?
        int zoom = (int)mapView.getZoomLevelDouble();
        // refaz markers se necessário
        if ((zoom != _lastMapZoom || _lastMapZoom < 0 || _recalcMarkersClusters) && !mapView.isAnimating()) {
            // Clustering only applies up to zoom 21.0 and only when enabled; otherwise each
            // equipment gets its own marker.
            rebuildClusters(mapRect.getDiagonalLengthInMeters(), mapView.getZoomLevelDouble() <= 21.0 && _clustering);
            _lastMapZoom = zoom;
            _recalcMarkersClusters = false;
        }
        // desenha markers
        for (int i = 0; i < _clusterMarkers.size(); i++) {
            GPSEquipClusterMarker marker = _clusterMarkers.get(i);
            if (mapRect.contains(marker.getCLusterLoc())) {
                // Only the marker holding the selected equipment can pass true, because
                // rebuildClusters keeps that equipment out of every other group.
                marker.drawMarkerOnMap(canvas, mapView, marker.getEquip(0).getRowID() == _selEquipID);
            }
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent evt, MapView map) {
        if (!map.isAnimating() && evt != null) {
            // vê se clicou em algum cluster
            for (int i = _clusterMarkers.size()-1; i >= 0; i--) {
                GPSEquipClusterMarker marker = _clusterMarkers.get(i);
                if (_markerClick != null) {
                    if (marker.getCount() > 1) {
                        if (marker.isClickOnCulster(evt.getX(), evt.getY())) {
                            _markerClick.onClusterMarkerClick(marker.getBoundingBox());
                            return true;
                        }
                    } else {
                        if (marker.isClickOnMarker(evt.getX(), evt.getY())) {
                            _markerClick.onSingleMarkerClick(marker.getEquip(0));
                            return true;
                        }
                    }
                }
            }
        }
        if (_markerClick != null) {
            _markerClick.onNotthingClick();
        }
        return false;
    }

    private void rebuildClusters(double mapDiagonalMeters, boolean clustered) {
        GGLogger.log_d(" ------> rebuildClusters" );
        _clusterMarkers.clear();
        double clusterRadius = calcClusterDistance(mapDiagonalMeters);
        // passa para uma ArrayList temporária, porque vou remover equips
        ArrayList<GPSEquip> tmpEquips = new ArrayList<>(_allEquips);
        // agrupa markers por proximidade
        GPSEquip selectedMarker = null;
        // Each pass takes the first remaining equipment as a seed and absorbs every other
        // remaining one within clusterRadius of that seed, not of the growing group, so the result
        // depends on list order.
        while (!tmpEquips.isEmpty()) {
            GPSEquip equip = tmpEquips.get(0);
            tmpEquips.remove(equip);
            // The selected equipment is held back and never joins or seeds a group.
            if (equip.getRowID() == _selEquipID) {
                selectedMarker = equip;
                continue;
            }
            GPSEquipClusterMarker clusterMarker = new GPSEquipClusterMarker(_ctx, equip);
            if (clustered) {
                Iterator<GPSEquip> it = tmpEquips.iterator();
                while(it.hasNext()) {
                    GPSEquip next = it.next();
                    if (equip.getGeoPoint().distanceToAsDouble(next.getGeoPoint()) <= clusterRadius) {
                        if (next.getRowID() != _selEquipID) {
                            clusterMarker.addMarker(next);
                            it.remove();
                        }
                    }
                }
            }
            _clusterMarkers.add(clusterMarker);
        }
        // o cluster do equipamento selecionado vai sempre por cima. adiciona-o.
        if (selectedMarker != null) {
            _clusterMarkers.add(new GPSEquipClusterMarker(_ctx, selectedMarker));
        }
    }

    // calcula a distância para clustering baseado no zoom atual
    // clusterRadPX - é a distância máxima em px que dois marker para serem agrupados
    private double calcClusterDistance(double mapDiagonalMeters) {
        // Metres per pixel are the map's diagonal in metres over the screen diagonal in pixels.
        // For example, a 1080 by 1920 view (about 2203 px diagonal) showing 10000 m gives about
        // 4.54 m/px, and at density 3 the 144 px radius becomes about 654 m.
        int w = _mapViewRectPx.right - _mapViewRectPx.left;
        int h = _mapViewRectPx.bottom - _mapViewRectPx.top;
        double pxToMeter = mapDiagonalMeters / Math.sqrt(w*w + h*h);
        return _clusterRadPX * pxToMeter;
    }

    // utilizado para desenhar por cima o equipamento selecionado
    public void setSelected(long rowID) {
        // Forces a rebuild so the chosen equipment is split out and drawn last; the constructor
        // starts this ID at -1.
        _selEquipID = rowID;
        _recalcMarkersClusters = true;
    }
}
