/*
 * Robolectric tests for the map library. They cover the circle marker's drawing position and
 * radius, which permissions the permission activity requests and how many times it reports
 * completion, and the layout of a HERE tile URL.
 */
package pt.cytafen.core.ggmaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pt.cytafen.core.ggmaps.tilesource.HERETileSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GGMapsLibraryTest {

    /** A GGOSMReqPermActivity as an app would write one: counts its onFinishRequPermissions. */
    public static class PermsActivity extends GGOSMReqPermActivity {
        /**
         * Counts calls to onFinishRequPermissions, so the test can check that it runs exactly
         * once.
         */
        int finished;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The app theme is set before super.onCreate, so the parent activity starts with it
            // already in place.
            setTheme(pt.ixtarex.gpsalarm.R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onFinishRequPermissions() {
            finished++;
        }
    }

    @Test
    public void theCircleMarkerDrawsACircleAtItsPoint() {
        MapView map = new MapView(RuntimeEnvironment.getApplication());
        // Keeps the MapView from fetching tiles during the test.
        map.setUseDataConnection(false);
        // Gives the map a 480x800 size, so its projection can turn coordinates into pixels.
        map.layout(0, 0, 480, 800);
        map.getController().setZoom(12.0);
        map.getController().setCenter(new GeoPoint(38.7, -9.1));
        GeoPoint at = new GeoPoint(38.71, -9.12);
        Point expected = map.getProjection().toPixels(at, null);
        final List<float[]> circles = new ArrayList<>();
        // Records each drawCircle call instead of drawing, so the test can read the centre and
        // radius the marker used.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles.add(new float[]{cx, cy, radius});
            }
        };
        new GGOSMCircleMarker(RuntimeEnvironment.getApplication(), at.getLatitude(), at.getLongitude()).draw(canvas, map, false);
        // The marker draws two circles, and both must sit at the projected point with radius 20,
        // within half a pixel.
        assertEquals(2, circles.size());
        for (float[] c : circles) {
            assertArrayEquals(new float[]{expected.x, expected.y, 20}, c, 0.5f);
        }
    }

    @Test
    public void theRequestActivityAsksOnlyForWhatIsMissingAndFinishesOnceWhateverTheAnswer() {
        // With fine location already granted, the activity must ask only for storage, using
        // request code 6546.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PermsActivity asks = Robolectric.buildActivity(PermsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asks).getLastRequestedPermission();
        assertEquals(6546, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        assertEquals(0, asks.finished);
        // A denial still counts as finishing, raising the count from 0 to 1.
        asks.onRequestPermissionsResult(6546, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, asks.finished);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions held, no request is made, and setup alone finishes once.
        PermsActivity holds = Robolectric.buildActivity(PermsActivity.class).setup().get();
        assertNull(shadowOf(holds).getLastRequestedPermission());
        assertEquals(1, holds.finished);
    }

    @Test
    public void aHereTileUrlCarriesZoomXYAndTheCredentials() {
        OnlineTileSourceBase normal = HERETileSource.createTileSource(HERETileSource.HEREMapScheme.NORMAL, "por", "id", "code");
        String url = normal.getTileURLString(MapTileIndex.getTileIndex(12, 1950, 1540));
        // Compares only from /maptile onward, so the host is ignored. Zoom 12, x 1950 and y 1540
        // appear in path order, followed by the credentials and the default locale's three-letter
        // language.
        assertEquals("/maptile/2.1/maptile/newest/normal.por.mobile/12/1950/1540/256/png8?app_id=id&app_code=code&lg="
                + Locale.getDefault().getISO3Language(), url.substring(url.indexOf("/maptile")));
    }
}
