/*
 * Checks how the tracker map overlay groups markers into clusters and reports taps. A real MapView
 * is laid out at 480x800 without network use and centred at zoom 15. The overlay is drawn onto an
 * off-screen bitmap for that projection, taps at each tracker's screen point go through
 * onSingleTapUp, and the listener records the results in order.
 */
package pt.ixtarex.gpsalarm.dto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GPSEquipMapOverlayTest {

    /**
     * Listener results in call order, one string per tap, compared at the end.
     */
    private final List<String> clicks = new ArrayList<>();

    /**
     * Every tracker has the same longitude, so its latitude alone sets its distance from the
     * others.
     */
    private static GPSEquip at(long id, double lat) {
        return new GPSEquip(id, GPSEquip.MODEL_T_FMB920, 1, "e" + id, "912345678", "+351", lat, -9.1, 0L, 0, 0, true);
    }

    private void tap(GPSEquipMapOverlay overlay, MapView map, GPSEquip e) {
        Point p = map.getProjection().toPixels(e.getGeoPoint(), null);
        // The tap is placed 10 px above the tracker's projected pixel, and the expected results
        // below hold for that offset.
        overlay.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 10, 0), map);
    }

    @Test
    public void aSeedTakesOthersWithinTheRadiusButNeverTheSelectedTracker() {
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        map.setUseDataConnection(false);
        map.layout(0, 0, 480, 800);
        map.getController().setZoom(15.0);
        map.getController().setCenter(new GeoPoint(38.7, -9.1));
        // at zoom 15 the 48 px radius is about 180 m: 0.001 degrees of latitude (111 m) is inside
        GPSEquip seed = at(1, 38.7);
        GPSEquip near = at(2, 38.699);
        GPSEquip selected = at(3, 38.701);
        GPSEquip far = at(4, 38.71);
        GPSEquipMapOverlay overlay = new GPSEquipMapOverlay(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(seed, near, selected, far)), true, new GPSEquipMapOverlay.OnClusterClickListener() {
            @Override
            public void onSingleMarkerClick(GPSEquip equip) {
                clicks.add("marker " + equip.getRowID());
            }

            @Override
            public void onClusterMarkerClick(BoundingBox bb) {
                clicks.add("cluster " + bb.getLatNorth() + " " + bb.getLatSouth());
            }

            @Override
            public void onNotthingClick() {
                clicks.add("nothing");
            }
        });
        overlay.setSelected(3);
        // The overlay is drawn after every setSelected, so the taps that follow see the new
        // selection; the draw must not start a map animation.
        overlay.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), map, false);
        assertFalse(map.isAnimating());

        tap(overlay, map, selected);
        tap(overlay, map, far);
        tap(overlay, map, seed);
        // The selected tracker and the far one answer as single markers, while the seed's cluster
        // holds only the near tracker: its box spans 38.7 down to 38.699 and leaves out 38.701.
        assertEquals(Arrays.asList("marker 3", "marker 4", "cluster 38.7 38.699"), clicks);

        overlay.setSelected(1);
        overlay.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), map, false);
        // Once tracker 1 is the selected one and the overlay is redrawn, its tap reports a single
        // marker instead of the cluster.
        tap(overlay, map, seed);
        assertEquals("marker 1", clicks.get(3));
    }
}
