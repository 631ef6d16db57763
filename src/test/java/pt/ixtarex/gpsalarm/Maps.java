package pt.ixtarex.gpsalarm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The osmdroid map of a screen, kept off the network, and taps on its overlays. */
final class Maps {

    /** The MapView that GGOSMMapFragment built into the screen, with tile downloads off. */
    static MapView of(AppCompatActivity screen) {
        ViewGroup container = screen.findViewById(R.id.ll_mapcontaioner);
        MapView map = (MapView) container.getChildAt(0);
        map.setUseDataConnection(false);
        return map;
    }

    /** Lets delayed zooms and map animations run out. */
    static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @SuppressWarnings("unchecked")
    static <T extends Overlay> T overlay(MapView map, Class<T> type) {
        for (Overlay o : map.getOverlays()) {
            if (type.isInstance(o)) {
                return (T) o;
            }
        }
        return null;
    }

    /** Draws the overlay once, as the map does, then taps just above the point (on its marker). */
    static boolean tap(MapView map, Overlay overlay, GeoPoint at) {
        overlay.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)), map, false);
        Point p = map.getProjection().toPixels(at, null);
        return overlay.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 10, 0), map);
    }

    private Maps() {
    }
}
