/*
 * Hosts an osmdroid MapView inside an inflated layout and adds map controls, tile-source
 * switching, caller overlays and a my-location marker. onInflate reads XML attributes and manifest
 * metadata to pick HERE or OSM tiles, and onCreateView configures osmdroid and calls buildMap.
 * buildMap creates the map only while the storage-write permission is held; otherwise it shows a
 * warning panel whose button requests that permission, and the result calls buildMap again. Caller
 * overlays are kept in _activeLayers and are re-applied by rebuildLayersOnMap, with the scale bar
 * and marker drawn over them. The my-location button, onPause and onResume start and stop GPS
 * updates through startLocationManager and stopLocationManager.
 */
package pt.cytafen.core.ggmaps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import pt.cytafen.core.ggmaps.tilesource.HERETileSource;
import pt.cytafen.core.ggutils.GGLogger;

public class GGOSMMapFragment extends Fragment {
    /**
     * Records which provider's tiles are shown, so the attribution link opens the matching license
     * page.
     */
    private enum TILEPROVIDERS { HERE, OSM }

    private MapView _map;
    private TILEPROVIDERS _tileProvider;
    private ScaleBarOverlay _scaleBar;
    /**
     * Overlays added by callers. It stays null until buildMap creates a map, so add and clear
     * calls made earlier are ignored.
     */
    private Collection<Overlay> _activeLayers;

    private boolean _myLocEnable = true;
    /**
     * 1 means OSM only: the MapView keeps its default tile source and the layer menu offers OSM. 2
     * selects the HERE-only menu. Any other value starts with HERE tiles and the full menu. It is
     * forced to 1 when the manifest metadata can't be read.
     */
    private int _mapTilesEnabled = 0;

    private FloatingActionButton
            _fab_myLoc,
            _fab_layers;

    private LinearLayout
            _ll_mapcontrols,
            _ll_permWarn;

    private TextView _tv_attr;
    private RelativeLayout mapLayout;

    /**
     * These defaults last only until onInflate reads the metadata. A missing key there yields null
     * instead.
     */
    private String
            _manifestHEREAppID = "NULL",
            _manifestHEREAppCode = "NULL";

    private LocationManager _locMan;
    private GGMyLocationMarker _myLocMarker;
    private LocationListener _locList;

    /**
     * Both permission flags start true. On API 23+, buildMap clears them when checkSelfPermission
     * reports a denial, and onRequestPermissionsResult sets them again.
     */
    private boolean
            _showMyLoc = false,
            _hasWriteEsternalPerm = true,
            _hasLocPerm = true;

    private Drawable _icMyLoc, _icMyLocNoPerm;

    private OnClickListenner _onClick;
    private OnTapListenner _onTap;
    private OnMyLocationChangedListenner _onMyLoc;
    private OnPermissionsHasGranted _onPermsChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each icon is loaded once and later tinted through mutate(), so the tint doesn't reach
        // other users of the same drawable resource.
        _icMyLoc = ContextCompat.getDrawable(getActivity(), R.drawable.ic_my_location_black_24dp);
        _icMyLocNoPerm = ContextCompat.getDrawable(getActivity(), R.drawable.ic_location_disabled_black_24dp);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        // onInflate runs only when the fragment is declared in layout XML. A fragment added in
        // code keeps the field defaults of 0 and true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GGOSMMapFragment);
        _mapTilesEnabled = a.getInt(R.styleable.GGOSMMapFragment_enabled_maptiles, 0);
        _myLocEnable = a.getBoolean(R.styleable.GGOSMMapFragment_enable_showmyloc, true);

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data. getString then throws the
            // NullPointerException that is caught below.
            Bundle bundle = appInfo.metaData;
            _manifestHEREAppID = bundle.getString("ggmaps_here_appid");
            _manifestHEREAppCode = bundle.getString("ggmaps_here_appcode");
        } catch (PackageManager.NameNotFoundException e) {
            GGLogger.log_e(this.getClass().getName(),"PackageManager.NameNotFoundException: "+e.getMessage());
            // Without HERE credentials the fragment falls back to OSM-only tiles.
            _mapTilesEnabled = 1;
        } catch (NullPointerException ex) {
            GGLogger.log_w(this.getClass().getName(),"NullPointerException: "+ex.getMessage());
            _mapTilesEnabled = 1;
        }

        // The TypedArray must be returned once its attributes have been read.
        a.recycle();

        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Configuration.getInstance().setDebugMode(false);
        Configuration.getInstance().setDebugMapTileDownloader(false);
        // 1000L * 60 * 60 * 24 * 7 = 604,800,000 ms, so cached tiles are treated as fresh for
        // seven days.
        Configuration.getInstance().setExpirationOverrideDuration(1000L * 60 * 60 * 24 * 7);
        // The package name is sent as the HTTP User-Agent with tile requests.
        Configuration.getInstance().setUserAgentValue(getContext().getPackageName());

        mapLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_map, container, false);
        _tv_attr = mapLayout.findViewById(R.id.tv_copy);

        _fab_myLoc = mapLayout.findViewById(R.id.fab_showloc);
        _fab_layers = mapLayout.findViewById(R.id.fab_layers);
        _ll_mapcontrols = mapLayout.findViewById(R.id.ll_mapcontrols);
        _ll_permWarn = mapLayout.findViewById(R.id.ll_noperms);

        // The grant button asks only for storage. Request code 8417 sends the result to the
        // storage branch of onRequestPermissionsResult.
        Button _bt_grant =  mapLayout.findViewById(R.id.bt_grant);
        _bt_grant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8417);
            }
        });

        // false means the grant listener isn't fired on the first build.
        buildMap(false);

        return mapLayout;
    }

    @Override
    public void onStop() {
        if(_map != null) {
            // Frees the in-memory tiles while the fragment is not visible.
            _map.getTileProvider().clearTileCache();
        }

        super.onStop();
    }

    @Override
    public void onPause() {
        // This also clears the marker. _showMyLoc is kept, so onResume starts the updates again.
        boolean showMyLoc = _showMyLoc;
        stopLocationManager();
        _showMyLoc = showMyLoc;

        super.onPause();
    }

    @Override
    public void onResume() {
        // This is true only when updates were running before the pause, because onPause restores
        // the flag after stopping them.
        if(_showMyLoc) {
            startLocationManager();
            // Drops the marker left from before the pause; the next fix adds a new one.
            rebuildLayersOnMap();
        }

        // Permission may have changed while paused, so the icon is refreshed.
        updateShowMyLocationControl();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 8416 is sent by startLocationManager when location permission is missing.
        if (requestCode == 8416) { // location
            _hasLocPerm = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _hasLocPerm = true;

                _locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                // _locList already exists, because startLocationManager creates it before asking.
                // GPS updates are sent at most every 1000 ms and 1 m.
                _locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, _locList);
            }

            if (!_hasLocPerm) {
                Snackbar.make(_map, R.string.osm_permission_location, Snackbar.LENGTH_SHORT).show();
            }

            // Tracking counts as on only when the grant succeeded.
            _showMyLoc = _hasLocPerm;
            updateShowMyLocationControl();
        } else if (requestCode == 8417) { // write store
            _hasWriteEsternalPerm = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _hasWriteEsternalPerm = true;
            }

            // On a grant, this builds the map and fires onGrant. On a denial,
            // _hasWriteEsternalPerm is false, so the warning panel stays up.
            buildMap(_hasWriteEsternalPerm);
        }
    }

    /**
     * perm_granted only decides whether the onGrant listener fires. Each call that passes the
     * storage check creates a new MapView in the container and starts with an empty _activeLayers.
     */
    public void buildMap(boolean perm_granted) {
        // Before API 23, permissions are granted at install, so both flags keep their values. This
        // code only clears them, never sets them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                _hasLocPerm = false;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                _hasWriteEsternalPerm = false;
            }
        }

        if (!_hasWriteEsternalPerm) {
            _ll_permWarn.setVisibility(View.VISIBLE);
        } else { // perms ok
            _ll_permWarn.setVisibility(View.GONE);

            _map = new MapView(getActivity());

            _scaleBar = new ScaleBarOverlay(_map);
            _scaleBar.setAlignBottom(true);
            _scaleBar.setAlignRight(true);

            LinearLayout map_container = mapLayout.findViewById(R.id.ll_mapcontaioner);
            map_container.addView(_map, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Layers must be added after this point, for example from onGrant or a first-layout
            // listener.
            _activeLayers = new ArrayList<Overlay>();

            // Fires only when the build follows a grant in onRequestPermissionsResult and a
            // listener is set. The listener can already add layers.
            if(perm_granted && _onPermsChange != null) {
                _onPermsChange.onGrant();
            }

            // Zooming out stops at level 3.
            _map.setMinZoomLevel(3d);
            _map.setMultiTouchControls(true);
            _map.setBuiltInZoomControls(false);

            // When enable_showmyloc is false in XML, the my-location button is hidden entirely.
            if (_myLocEnable) {
                _fab_myLoc.setVisibility(View.VISIBLE);
                // The no-permission icon is tinted once here. updateShowMyLocationControl tints
                // _icMyLoc on every call instead.
                _icMyLocNoPerm.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.ggosm_btn_icon_color), PorterDuff.Mode.SRC_IN));
            } else {
                _fab_myLoc.setVisibility(View.GONE);
            }

            // No setTileSource call is made here, so osmdroid's default tile source is used.
            if (_mapTilesEnabled == 1) { // only osm maps
                _tileProvider = TILEPROVIDERS.OSM;
                _tv_attr.setText(R.string.openstreetmap_contributors);
            } else { // here map
                _tileProvider = TILEPROVIDERS.HERE;
                ITileSource tileSource = HERETileSource.createTileSource(HERETileSource.HEREMapScheme.NORMAL, "day", _manifestHEREAppID, _manifestHEREAppCode);
                _map.setTileSource(tileSource);
                _tv_attr.setText(HERETileSource.ATTRIBUTION);
            }

            _fab_myLoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When starting without permission, startLocationManager only sends a request
                    // and _showMyLoc stays false until the result arrives. Rebuilding the overlays
                    // adds or drops the marker, and then the icon is refreshed.
                    if (_showMyLoc) {
                        stopLocationManager();
                        rebuildLayersOnMap();
                    } else {
                        startLocationManager();
                        rebuildLayersOnMap();
                    }

                    updateShowMyLocationControl();
                }
            });

            _fab_layers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(getContext(), _fab_layers);
                    // The menu depends on _mapTilesEnabled: 1 shows OSM items, 2 shows HERE items,
                    // and anything else shows all of them.
                    if(_mapTilesEnabled == 1){
                        popup.inflate(R.menu.frag_map_layers_select_osm);
                    }else if(_mapTilesEnabled == 2){
                        popup.inflate(R.menu.frag_map_layers_select_here);
                    }else{
                        popup.inflate(R.menu.frag_map_layers_select_all);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();

                            // Each item swaps the tile source, records the provider for the
                            // attribution link and updates its text. Returning true marks the
                            // click as handled.
                            if (id == R.id.map_nor) {
                                _map.setTileSource(HERETileSource.createTileSource(HERETileSource.HEREMapScheme.NORMAL, "day", _manifestHEREAppID, _manifestHEREAppCode));
                                _tileProvider = TILEPROVIDERS.HERE;
                                _tv_attr.setText(HERETileSource.ATTRIBUTION);
                                return true;
                            } else if (id == R.id.map_sat) {
                                _map.setTileSource(HERETileSource.createTileSource(HERETileSource.HEREMapScheme.HYBRID, "day", _manifestHEREAppID, _manifestHEREAppCode));
                                _tileProvider = TILEPROVIDERS.HERE;
                                _tv_attr.setText(HERETileSource.ATTRIBUTION);
                                return true;
                            } else if (id == R.id.map_transit) {
                                _map.setTileSource(HERETileSource.createTileSource(HERETileSource.HEREMapScheme.TRANSIT, "day", _manifestHEREAppID, _manifestHEREAppCode));
                                _tileProvider = TILEPROVIDERS.HERE;
                                _tv_attr.setText(HERETileSource.ATTRIBUTION);
                                return true;
                            } else if (id == R.id.map_truck) {
                                _map.setTileSource(HERETileSource.createTileSource(HERETileSource.HEREMapScheme.TRUCK, "day", _manifestHEREAppID, _manifestHEREAppCode));
                                _tileProvider = TILEPROVIDERS.HERE;
                                _tv_attr.setText(HERETileSource.ATTRIBUTION);
                                return true;
                            } else if (id == R.id.map_osmnormal) {
                                _map.setTileSource(TileSourceFactory.MAPNIK);
                                _tileProvider = TILEPROVIDERS.OSM;
                                _tv_attr.setText(R.string.openstreetmap_contributors);
                                return true;
                            }

                            return false;
                        }
                    });

                    popup.show();
                }
            });

            _tv_attr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri url;
                    // Tapping the attribution opens the current provider's license page through
                    // ACTION_VIEW.
                    if (_tileProvider == TILEPROVIDERS.HERE) {
                        url = Uri.parse(HERETileSource.ATTRIBUTION_URL);
                    } else {
                        url = Uri.parse("http://www.openstreetmap.org/copyright");
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(intent);
                }
            });

            _map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_onClick != null) {
                        _onClick.onClick();
                    }
                }
            });

            _map.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int actionId = event.getAction();
                    // On every finger lift, including the end of a pan, this reports view-pixel
                    // coordinates that geoPointFromPixels can convert. Returning false lets the
                    // MapView still pan and zoom.
                    if (actionId == MotionEvent.ACTION_UP) {
                        if (_onTap != null) {
                            _onTap.onTap(event.getX(), event.getY());
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Re-applies the current center through the controller. It does nothing before the map exists.
     */
    public void reCenterMap() {
        if (_map != null && _map.getMapCenter() != null) {
            _map.getController().setCenter(_map.getMapCenter());
        }
    }

    /**
     * The listener must be set before a storage grant to be called from buildMap.
     */
    public void setOnPermsGrantListnner(OnPermissionsHasGranted listnner) {
        _onPermsChange = listnner;
    }

    /**
     * Silently does nothing while no map has been built.
     */
    public void addOnFirstLayoutListenerToMapView(MapView.OnFirstLayoutListener listenner) {
        if (_map != null) {
            _map.addOnFirstLayoutListener(listenner);
        }
    }

    public void invalidateMap() {
        if(_map != null) {
            _map.invalidate();
        }
    }

    public void addMapLayer(Overlay ol) {
        if (_activeLayers != null) {
            _activeLayers.add(ol);
            rebuildLayersOnMap();
        }
    }

    public void addMapLayers(Collection<Overlay> overlyes) {
        if (_activeLayers != null) {
            _activeLayers.addAll(overlyes);
            rebuildLayersOnMap();
        }
    }

    /**
     * Returns 0 when there is no map, and also before the map is laid out.
     */
    public int getMapViewWidth() {
        if (_map != null) {
            return _map.getWidth();
        }

        return 0;
    }

    public int getMapViewHeight() {
        if (_map != null) {
            return _map.getHeight();
        }

        return 0;
    }

    /**
     * Returns null when there is no map. x and y are pixels relative to the MapView.
     */
    public IGeoPoint geoPointFromPixels(int x, int y) {
        if (_map != null) {
            return _map.getProjection().fromPixels(x, y);
        }

        return null;
    }

    public void setMapZoom(double zoom) {
        if (_map != null) {
            _map.getController().setZoom(zoom);
        }
    }

    public void animateTo(GeoPoint gp) {
        if (_map != null) {
            _map.getController().animateTo(gp);
        }
    }

    public void setCenterMap(GeoPoint pt) {
        if (_map != null) {
            _map.getController().setCenter(pt);
        }
    }

    public void clearMapLayers() {
        if (_activeLayers != null) {
            _activeLayers.clear();

            rebuildLayersOnMap();
        }
    }

    public void clearMapLayer(Overlay overlay) {
        if (_activeLayers != null && overlay != null) {
            _activeLayers.remove(overlay);

            rebuildLayersOnMap();
        }
    }

    /**
     * Clears every overlay, then re-adds the caller layers in insertion order, then the scale bar,
     * then the marker, so the last two draw on top. The marker is added only when tracking is on
     * and a fix has created it.
     */
    private void rebuildLayersOnMap() {
        if (_map != null) {
            _map.getOverlayManager().clear();
            _map.getOverlayManager().addAll(_activeLayers);

            if (_scaleBar != null) {
                _map.getOverlayManager().add(_scaleBar);
            }

            if (_showMyLoc) {
                if (_myLocMarker != null) {
                    _map.getOverlayManager().add(_myLocMarker);
                    _map.invalidate();
                }
            }
        }
    }

    public void setMapControlsVisibility(int visibility) {
        _ll_mapcontrols.setVisibility(visibility);
    }

    public void setOnTapListenner(OnTapListenner listenner) {
        _onTap = listenner;
    }

    public void setOnClickListenner(OnClickListenner listenner) {
        _onClick = listenner;
    }

    /**
     * Enlarges the box by a factor of 1.5 around its center so its contents get a margin. For
     * example, a box spanning 2° of latitude becomes 3°. It returns without zooming when the box
     * is null, there is no map, or an enlarged edge is out of range.
     */
    public void zoomToBoundingBox(BoundingBox bb, boolean animated) {
        TileSystem ts = MapView.getTileSystem();
        if (bb != null && _map != null) {
            BoundingBox bbdb;
            try {
                bbdb = bb.increaseByScale(1.5f);
            } catch (IllegalArgumentException e) {
                // osmdroid's BoundingBox refuses an edge past the valid latitudes or longitudes.
                return;
            }
            // All four enlarged edges must lie within the tile system's valid ranges.
            if (ts.isValidLatitude(bbdb.getLatNorth()) && ts.isValidLatitude(bbdb.getLatSouth()) &&
                    ts.isValidLongitude(bbdb.getLonEast()) && ts.isValidLongitude(bbdb.getLonWest())) {
                _map.zoomToBoundingBox(bbdb, animated);
            }
        }
    }

    public void setOnMyLocationChangedListenner(OnMyLocationChangedListenner listenner) {
        _onMyLoc = listenner;
    }

    /**
     * Creates the listener once and reuses it afterwards. If updates already run (_locMan set),
     * nothing happens. Without permission it sends request 8416 and onRequestPermissionsResult
     * finishes the start.
     */
    private void startLocationManager() {
        // on my loc change
        if (_locList == null) {
            _locList = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Fixes at exactly 0 latitude or 0 longitude, and null ones, don't move the
                    // marker but are still passed to _onMyLoc.
                    if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                        // The first fix after a start creates the marker and adds it directly.
                        // Later fixes move it. stopLocationManager sets it back to null, so the
                        // next start creates a new one.
                        if (_myLocMarker == null) {
                            _myLocMarker = new GGMyLocationMarker(getContext(), location);
                            _map.getOverlayManager().add(_myLocMarker);
                        } else {
                            _myLocMarker.changeLocation(location);
                        }

                        _map.invalidate();
                    }

                    if (_onMyLoc != null) {
                        _onMyLoc.onMyLocationChange(location);
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }
            };
        }

        if (_locMan == null) {
            if (!_hasLocPerm) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8416);
            } else {
                _locMan = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                _locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, _locList);

                // In the permission-request path, this flag is set by onRequestPermissionsResult
                // instead.
                _showMyLoc = true;
            }
        }
    }

    /**
     * Unregisters the listener and drops the marker reference. The marker overlay stays drawn
     * until rebuildLayersOnMap runs.
     */
    private void stopLocationManager() {
        if (_locMan != null) {
            _locMan.removeUpdates(_locList);
            _locMan = null;
        }

        _myLocMarker = null;

        _showMyLoc = false;
    }

    /**
     * Shows the primary colour while tracking, the plain button colour while idle and the disabled
     * icon without permission. Nothing changes when the button is disabled.
     */
    private void updateShowMyLocationControl() {
        if (_myLocEnable) {
            if (_hasLocPerm) {
                if (_showMyLoc) {
                    _icMyLoc.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.gg_primary_color), PorterDuff.Mode.SRC_IN));
                } else {
                    _icMyLoc.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.ggosm_btn_icon_color), PorterDuff.Mode.SRC_IN));
                }
                _fab_myLoc.setImageDrawable(_icMyLoc);
            } else {
                _fab_myLoc.setImageDrawable(_icMyLocNoPerm);
            }
        }
    }

    public interface OnClickListenner {
        void onClick();
    }

    /**
     * x and y are view pixels taken from the ACTION_UP event.
     */
    public interface OnTapListenner {
        void onTap(float x, float y);
    }

    public interface OnMyLocationChangedListenner {
        void onMyLocationChange(Location loc);
    }

    public interface OnEnableMyLoc {
        void onEnabled(boolean enabled);
    }

    public interface OnPermissionsHasGranted {
        void onGrant();
    }

    /**
     * Depth-first: the children are deleted before their directory, because File.delete fails on a
     * non-empty directory.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        GGLogger.log_d("delete " + fileOrDirectory.getAbsolutePath() );
        fileOrDirectory.delete();
    }
}
