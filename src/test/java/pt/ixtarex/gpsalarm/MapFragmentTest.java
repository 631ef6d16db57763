/*
 * Tests the map fragment hosted by the main map screen, with the network off in each test.
 * Permissions are driven through Robolectric: grantLastRequest reads the fragment's request back
 * from the shadow activity, grants it and calls the activity's result callback, as the system
 * would. The tests cover the storage gate before the MapView is built, the my-location toggle fed
 * by simulated GPS fixes, the tile layer menu and attribution link, and zoomToBoundingBox with a
 * box near the pole.
 */
package pt.ixtarex.gpsalarm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import pt.cytafen.core.ggmaps.GGMyLocationMarker;
import pt.cytafen.core.ggmaps.GGOSMCircleMarker;
import pt.cytafen.core.ggmaps.GGOSMMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Before
    public void offline() {
        Screens.offline();
    }

    private static EquipsMapActivity host() {
        return Robolectric.buildActivity(EquipsMapActivity.class).setup().get();
    }

    /** Answers the fragment's last permission request, as the system would, granting it. */
    private static void grantLastRequest(EquipsMapActivity host, String permission) {
        // Only the most recent request is inspected, and only its first permission is checked
        // against the expected one.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(permission);
        // 0 is PackageManager.PERMISSION_GRANTED. The idle afterwards lets the fragment's posted
        // work after the grant run.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        Screens.idle();
    }

    @Test
    public void withoutStorageTheFragmentAsksAndBuildsTheMapOnceGrantedWithTheLayersAddedOnGrant() {
        EquipsMapActivity host = host();
        // Before storage is granted, the permission message shows and the map container has no
        // child, so no MapView exists yet.
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_noperms).getVisibility());
        assertEquals(0, ((ViewGroup) host.findViewById(R.id.ll_mapcontaioner)).getChildCount());

        final GGOSMMapFragment fragment = (GGOSMMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // The listener is set before the grant, so onGrant runs during the grant path. The circle
        // layer it adds must end up in the newly built map.
        fragment.setOnPermsGrantListnner(new GGOSMMapFragment.OnPermissionsHasGranted() {
            @Override
            public void onGrant() {
                fragment.addMapLayer(new GGOSMCircleMarker(app(), 38.7, -9.1));
            }
        });
        host.findViewById(R.id.bt_grant).performClick();
        grantLastRequest(host, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(View.GONE, host.findViewById(R.id.ll_noperms).getVisibility());
        assertNotNull(Maps.overlay(Maps.of(host), GGOSMCircleMarker.class));
    }

    @Test
    public void myLocationAsksForLocationThenFollowsGpsUntilTappedAgain() {
        // Storage is granted before the host is built, so the map exists at once. Location is not
        // granted, so the button must ask for it.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EquipsMapActivity host = host();
        MapView map = Maps.of(host);
        View showLoc = host.findViewById(R.id.fab_showloc);
        showLoc.performClick();
        grantLastRequest(host, Manifest.permission.ACCESS_FINE_LOCATION);

        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7);
        here.setLongitude(-9.1);
        here.setAccuracy(20);
        shadowOf(lm).simulateLocation(here);
        Screens.idle();
        // The first fix after the grant must place the my-location marker on the map.
        assertNotNull(Maps.overlay(map, GGMyLocationMarker.class));

        // A second tap stops following. The marker goes at once, and a later fix does not bring it
        // back.
        showLoc.performClick();
        assertNull(Maps.overlay(map, GGMyLocationMarker.class));
        shadowOf(lm).simulateLocation(here);
        Screens.idle();
        assertNull(Maps.overlay(map, GGMyLocationMarker.class));
    }

    @Test
    public void theLayerMenuOffersOpenStreetMapOnlyAndTheAttributionOpensItsPage() {
        Screens.grantAll();
        EquipsMapActivity host = host();
        MapView map = Maps.of(host);
        host.findViewById(R.id.fab_layers).performClick();
        Screens.idle();
        // The layer menu opens as a separate window, so it is taken as the last view the shadow
        // window manager holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View menu = windows.get(windows.size() - 1);
        assertTrue(Screens.shows(menu, host.getString(R.string.map_osmnormal)));
        assertFalse(Screens.shows(menu, host.getString(R.string.map_nor)));
        ListView items = findList(menu);
        // Clicking the first list item must switch the tile source to MAPNIK, the only layer
        // offered.
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));
        assertEquals(TileSourceFactory.MAPNIK, map.getTileProvider().getTileSource());

        TextView copy = host.findViewById(R.id.tv_copy);
        assertEquals(host.getString(R.string.openstreetmap_contributors), copy.getText().toString());
        copy.performClick();
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.openstreetmap.org/copyright", page.getDataString());
    }

    @Test
    public void aBoxIsZoomedToUnlessPaddingPushesItPastThePole() {
        Screens.grantAll();
        EquipsMapActivity host = host();
        MapView map = Maps.of(host);
        GGOSMMapFragment fragment = (GGOSMMapFragment) host.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        Maps.settle();
        IGeoPoint before = map.getMapCenter();
        double zoom = map.getZoomLevelDouble();
        // osmdroid's BoundingBox takes north, east, south, west. This box reaches 85 degrees
        // north, where padding pushes the fit past the pole, so zoom and centre must stay exactly
        // as before.
        fragment.zoomToBoundingBox(new BoundingBox(85, 20, 80, 10), false);
        Maps.settle();
        assertEquals(zoom, map.getZoomLevelDouble(), 0);
        assertEquals(before.getLatitude(), map.getMapCenter().getLatitude(), 0);

        // The centre is expected midway between the edges: (42.2 + 36.9) / 2 = 39.55 and (-6.2 +
        // -9.5) / 2 = -7.85, within 0.2. The visible box must also contain all four edges.
        fragment.zoomToBoundingBox(new BoundingBox(42.2, -6.2, 36.9, -9.5), false);
        Maps.settle();
        assertEquals(39.55, map.getMapCenter().getLatitude(), 0.2);
        assertEquals(-7.85, map.getMapCenter().getLongitude(), 0.2);
        BoundingBox shown = map.getBoundingBox();
        assertTrue(shown.getLatNorth() >= 42.2 && shown.getLatSouth() <= 36.9);
        assertTrue(shown.getLonEast() >= -6.2 && shown.getLonWest() <= -9.5);
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null when there is
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
