/*
 * Shows every stored GPS equipment as a marker layer on an OSM map fragment, with a bottom popup
 * for the selected one that lists its latest alerts, each of which can be toggled as its own map
 * layer. onResume opens the SQLite store, calls rebuildView and registers for the app's SMS
 * broadcast action, so each equipment update from an incoming SMS reloads the map; onPause closes
 * the store and unregisters. rebuildView chooses between the empty card and the map, keeps one
 * equipment overlay across reloads, and opens or closes the popup from _selectedEquip, which
 * marker clicks, the close button and closeSelectionPopup also change.
 */
package pt.ixtarex.gpsalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import java.util.Date;
import java.util.HashMap;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import pt.ixtarex.gpsalarm.dto.GPSAlert;
import pt.ixtarex.gpsalarm.dto.GPSAlertOverlay;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.GPSEquipMapOverlay;
import pt.ixtarex.gpsalarm.dto.GPSEquipsFromDB;
import pt.ixtarex.gpsalarm.dto.SMSSender;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggmaps.GGOSMMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGUtils;

public class EquipsMapActivity extends AppCompatActivity {
    /**
     * Key for a row id that another screen can pass in to open this map with that equipment
     * already selected.
     */
    public static final String EXTRA_EQUIPID="extra_id";
    private GGOSMMapFragment _mapFrg;
    private GPSEquipMapOverlay _equipsOverlay;
    /**
     * True until the first rebuild with equipments but no selection, which schedules a single zoom
     * to fit all equipments for this activity instance.
     */
    private boolean zoomToMAxBounds=true;
    /**
     * Opened in onResume or rebuildView and closed and nulled in onPause, so a rebuild after a
     * pause reopens it.
     */
    private SQLiteEquipsDB db;
    private CardView _cv_noequips;
    private CardView _cv_popup;
    private ImageButton _ib_viewnogps;
    private TextView _tv_name;
    private TextView _tv_eTlf;
    private TextView _tv_eIdicativ;
    private TextView _tv_gpsCoords;
    private TextView _tv_gpsDH;
    private LinearLayout _ll_alerts;
    /**
     * The equipment shown in the popup, or null when none is selected; openSelectionPopup and
     * buildAlerts dereference it, so they must only run when it is set.
     */
    private GPSEquip _selectedEquip;
    private Animation _bottomSwipe;
    private Animation _topSwipe;
    /**
     * Alert type to its overlay on the map. A null value keeps the type as a key but marks it
     * hidden, which closeSelectionPopup and the row click rely on.
     */
    private HashMap<Integer,GPSAlertOverlay> _visibleAlerts;

    private IntentFilter intentfilter;
    private BroadcastReceiver bcrecivier;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equips_map);

        _cv_noequips=findViewById(R.id.cv_noequips);
        _cv_popup=findViewById(R.id.cv_popup);
        _tv_name=findViewById(R.id.tv_name);
        _tv_eTlf=findViewById(R.id.tv_tlf);
        _tv_eIdicativ=findViewById(R.id.tv_indi);
        _tv_gpsCoords=findViewById(R.id.tv_gps_coords);
        _tv_gpsDH=findViewById(R.id.tv_gps_dh);
        _ll_alerts=findViewById(R.id.ll_alerts);
        _ib_viewnogps=findViewById(R.id.bt_viewnogps);

        _mapFrg= (GGOSMMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Fixed start centre and zoom, used until rebuildView either zooms to the equipments'
        // bounds or moves to a selected equipment.
        _mapFrg.setCenterMap(new GeoPoint(39.6948415, -8.1303127));
        _mapFrg.setMapZoom(7.0);

        findViewById(R.id.ib_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),EquipEditActivity.class));
            }
        });

        findViewById(R.id.ib_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),AboutActivity.class));
            }
        });

        findViewById(R.id.bt_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),EquipEditActivity.class));
            }
        });

        _ib_viewnogps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the list with a two-flag filter array, reached only through this button,
                // which rebuildView shows only when some equipments have no GPS fix.
                startActivity(new Intent(getApplicationContext(),EquipsListActivity.class).putExtra(EquipsListActivity.EXTRA_FILTER_BINARY,new boolean[]{false,true}));
            }
        });

        findViewById(R.id.ib_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { startActivity(new Intent(getApplicationContext(),EquipsListActivity.class));
            }
        });

        findViewById(R.id.ib_closepopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectedEquip=null;
                // -1 is the value used wherever the overlay's selection is cleared; the map is
                // redrawn so the selected marker returns to its normal look.
                _equipsOverlay.setSelected(-1);
                _mapFrg.invalidateMap();
                closeSelectionPopup();
            }
        });

        findViewById(R.id.bt_locsync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_selectedEquip!=null) {
                    // The SMS coordinate request and the two buttons below do nothing while no
                    // equipment is selected.
                    SMSSender.gpscoordsrequest(getApplicationContext(),_selectedEquip,false);
                }
            }
        });
        findViewById(R.id.bt_config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_selectedEquip!=null) {
                    startActivity(new Intent(getApplicationContext(),EquipConfigActivity.class).putExtra(EquipConfigActivity.EXTRA_GPSEQUIP_ID,_selectedEquip.getRowID()));
                }
            }
        });

        findViewById(R.id.bt_hist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_selectedEquip!=null) {
                    startActivity(new Intent(getApplicationContext(),EquipMapHistoryActivity.class).putExtra(EquipMapHistoryActivity.EXTRA_GPSEQUIP_ID,_selectedEquip.getRowID()));
                }
            }
        });

        // Two animations are loaded once and reused: the first slides the popup in, the second
        // slides it out. Each open or close call sets a fresh listener on them.
        _bottomSwipe= AnimationUtils.loadAnimation(this, R.anim.bottom_swipe_bootom2top);
        _topSwipe= AnimationUtils.loadAnimation(this, R.anim.bootom_swipe_top2bottom);
    }

    @Override
    protected void onPause() {
        if(db!=null) {
            db.close();
            db=null;
        }

        // Pairs with the registerReceiver in onResume; the receiver object is kept, so the next
        // resume registers the same instance again.
        unregisterReceiver(bcrecivier);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(db==null){
            db=new SQLiteEquipsDB(this, 1);
        }
        // The map is rebuilt from the store before the receiver is registered, so it reflects the
        // data as of this resume.
        rebuildView();

        if(intentfilter==null) {
            intentfilter = new IntentFilter();
            intentfilter.addAction(SMSReceiver.BR_ACTION_SMS_RECIVE);
        }
        if(bcrecivier==null) {
            bcrecivier=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only broadcasts carrying an "equip" extra trigger a reload; SMSReceiver adds
                    // it after parsing a message from a known equipment.
                    if(intent.hasExtra("equip")) {
                        rebuildView();
                    }
                }
            };
        }
        registerReceiver(bcrecivier,intentfilter);
    }

    /**
     * Reloads all equipments and brings the map, the empty card, the no-GPS button and the popup
     * in line with them. It runs on every resume and on every matching SMS broadcast.
     */
    private void rebuildView(){
        if(db==null) {
            db = new SQLiteEquipsDB(this, 1);
        }
        boolean move2Place=true;
        if(getIntent().hasExtra(EXTRA_EQUIPID)) {
            _selectedEquip=db.getEquipByRowID(getIntent().getLongExtra(EXTRA_EQUIPID,-1));
            // The extra is removed after its first use, so later rebuilds keep the user's current
            // selection instead of reselecting it. move2Place becomes false, so that first popup
            // does not animate the map.
            getIntent().removeExtra(EXTRA_EQUIPID);
            move2Place=false;
        }
        // The current selection goes into the query and is then replaced by the result's selected
        // entry. When that entry is null, the popup closes further down.
        final GPSEquipsFromDB equips=db.getAllEquips(_selectedEquip);
        _selectedEquip=equips.getSelectedOnMap();
        // The empty state applies only when there are neither located equipments nor ones without
        // GPS. An equipment without a fix alone still shows the map with the no-GPS button.
        if(equips.getEquips().size()<=0 && equips.getEquipsNoGPS().size()<=0) {
            // The cleared overlay is dropped, so the next non-empty rebuild adds a new one.
            _mapFrg.clearMapLayers();
            _equipsOverlay=null;
            closeSelectionPopup();
            _cv_noequips.setVisibility(View.VISIBLE);
            _ib_viewnogps.setVisibility(View.GONE);
        }else {
            _cv_noequips.setVisibility(View.GONE);
            if(equips.getEquipsNoGPS().size()>0) {
                _ib_viewnogps.setVisibility(View.VISIBLE);
            }else{
                _ib_viewnogps.setVisibility(View.GONE);
            }
            // The overlay is built and added as a map layer once. Later rebuilds only replace its
            // equipments, so the layer is never added twice. An empty rebuild drops it.
            if(_equipsOverlay==null) {
                _equipsOverlay = new GPSEquipMapOverlay(this, equips.getEquips(), true, new GPSEquipMapOverlay.OnClusterClickListener() {
                    @Override
                    public void onClusterMarkerClick(BoundingBox boundingBox) {
                        // A cluster click zooms into the cluster's bounds and drops any selection,
                        // because the popup belongs to a single marker.
                        _mapFrg.zoomToBoundingBox(boundingBox, false);
                        _selectedEquip=null;
                        _equipsOverlay.setSelected(-1);
                        closeSelectionPopup();
                    }

                    @Override
                    public void onSingleMarkerClick(GPSEquip equip) {
                        _selectedEquip=equip;
                        _equipsOverlay.setSelected(equip.getRowID());
                        openSelectionPopup(true);
                    }

                    @Override
                    public void onNotthingClick() {
                        _selectedEquip=null;
                        _equipsOverlay.setSelected(-1);
                        _mapFrg.invalidateMap();
                        closeSelectionPopup();
                    }
                });
                _mapFrg.addMapLayer(_equipsOverlay);
            }else{
                _equipsOverlay.updateEquips(equips.getEquips(),true);
            }
            if (_equipsOverlay!=null) {
                if(_selectedEquip!=null) {
                    _equipsOverlay.setSelected(_selectedEquip.getRowID());
                    openSelectionPopup(move2Place);
                }else {
                    closeSelectionPopup();
                    if(zoomToMAxBounds) {
                        zoomToMAxBounds=false;
                        // The zoom to all equipments' bounds is posted to run one second later.
                        // The final equips reference keeps the bounding box of this rebuild, even
                        // if another rebuild happens before it runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _mapFrg.zoomToBoundingBox(equips.getInfoBoudingBox(),false);
                            }
                        },1000);
                    }
                }
                _mapFrg.invalidateMap();
            }
        }
    }

    /**
     * Fills the popup from _selectedEquip and slides it in if it is not already visible. When
     * move2Place is true and the equipment has a latitude, it also pans the map so the marker
     * stays above the popup.
     */
    private void openSelectionPopup(boolean move2Place) {
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _cv_popup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _cv_popup.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        buildAlerts();

        _tv_name.setText(_selectedEquip.getName());
        _tv_eIdicativ.setText(getString(R.string.equip_tlf_inicative_format,_selectedEquip.getIndicative()));
        _tv_eTlf.setText(_selectedEquip.getTlf());
        // A state of 0 shows the no-GPS text in place of coordinates; the date line is filled from
        // getGeoLocDate in both cases.
        if (_selectedEquip.getState() == 0) {
            _tv_gpsCoords.setText(getString(R.string.equips_no_gps));
        }else{
            _tv_gpsCoords.setText(GGUtils.formatLatLon(_selectedEquip.getGeoLat(),_selectedEquip.getGeoLon()));
        }
        _tv_gpsDH.setText(GGDateTimeUtils.getFormatedDateTime(this,new Date(_selectedEquip.getGeoLocDate())));

        if(_selectedEquip.getGeoLat()!=null && (move2Place)) {
            // Two screen points give the latitude that the popup's pixel height spans at the
            // current zoom: the top-left corner and the point one popup height down at the right
            // edge.
            GeoPoint g0=(GeoPoint)_mapFrg.geoPointFromPixels(0,0);
            GeoPoint g1 =(GeoPoint)_mapFrg.geoPointFromPixels(_mapFrg.getMapViewWidth(),_cv_popup.getHeight());
            // latitude span covered by the popup's height, so the point stays visible above it
            double latAtPopup=_cv_popup.getHeight() * (g1.getLatitude()-g0.getLatitude()) / _mapFrg.getMapViewHeight();
            // latAtPopup is negative, because latitude falls as pixel y grows, so the centre moves
            // south of the equipment and the marker sits above the centre. For example, with a 300
            // px popup, a 1200 px map and g1-g0 = -0.5°, latAtPopup = 300 × -0.5 / 1200 = -0.125°.
            GeoPoint geoPoint = new GeoPoint(latAtPopup+_selectedEquip.getGeoLat(),_selectedEquip.getGeoLon());
            _mapFrg.animateTo(geoPoint);
            _mapFrg.invalidateMap();
        }

        // Checking visibility means that selecting another marker while the popup is open only
        // refreshes its contents and does not replay the slide-in.
        if(_cv_popup.getVisibility()!=View.VISIBLE) {
            _cv_popup.startAnimation(_bottomSwipe);
        }
    }

    /**
     * Removes every shown alert overlay, slides the popup out if it is still visible, and clears
     * the selection. Callers therefore need not null _selectedEquip themselves, though several do.
     */
    private void closeSelectionPopup() {
        _topSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _cv_popup.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _cv_popup.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if(_visibleAlerts!=null){
            for(Integer type:_visibleAlerts.keySet()){
                GPSAlertOverlay alertOverlay=_visibleAlerts.get(type);
                if(alertOverlay!=null){
                    _mapFrg.clearMapLayer(alertOverlay);
                }
                // put on an existing key does not change the map's structure, so it is allowed
                // while iterating keySet. Keeping the key with a null value leaves every alert
                // type hidden for the next selection.
                _visibleAlerts.put(type,null);
            }
            _mapFrg.invalidateMap();
        }

        // The out animation sets the card to INVISIBLE as it starts, so a second close call finds
        // it invisible and does not animate again.
        if(_cv_popup.getVisibility()!=View.INVISIBLE) {
            _cv_popup.startAnimation(_topSwipe);
        }
        _selectedEquip=null;
    }

    /**
     * Rebuilds the alert rows for _selectedEquip. An alert type whose overlay is currently shown
     * gets this equipment's alert of that type drawn in its place, and null entries in
     * getLastAlerts are skipped.
     */
    private void buildAlerts() {
        _ll_alerts.removeAllViews();
        if(_visibleAlerts==null) {
            _visibleAlerts = new HashMap<>();
        }
        // The shown overlays of the previous selection leave the map. Their types stay shown, and
        // get this equipment's alerts of those types below.
        for (GPSAlertOverlay shown : _visibleAlerts.values()) {
            _mapFrg.clearMapLayer(shown);
        }
        for (final GPSAlert alert:_selectedEquip.getLastAlerts()) {
            if(alert!=null) {
                final RelativeLayout rl_alert = (RelativeLayout) getLayoutInflater().inflate(R.layout.include_equialert_item, null);
                ((TextView) rl_alert.findViewById(R.id.tv_alert_dh)).setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(alert.getDate())));
                Pair<Integer, String> alertPicAndMsg = alert.getAlertPicAndMsg(this);
                ((TextView) rl_alert.findViewById(R.id.tv_alert_title)).setText(alertPicAndMsg.second);
                ((ImageView) rl_alert.findViewById(R.id.iv_alert_pic)).setImageResource(alertPicAndMsg.first);
                // When two alerts share a type, each replaces the type's overlay in turn, so the
                // later one in the list is the one left on the map, although both rows get the
                // visible icon.
                GPSAlertOverlay alertOverlay = _visibleAlerts.get(alert.getType());
                if (alertOverlay != null) {
                    _mapFrg.clearMapLayer(alertOverlay);
                    ((ImageView) rl_alert.findViewById(R.id.iv_alert_visible)).setImageResource(R.drawable.baseline_visibility_black_18);
                    alertOverlay = new GPSAlertOverlay(getApplicationContext(), alert);
                    _mapFrg.addMapLayer(alertOverlay);
                    _visibleAlerts.put(alert.getType(), alertOverlay);
                }
                rl_alert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Visibility is toggled per type, not per alert, so clicking one row hides
                        // whatever overlay of that type is shown, even one created from another
                        // row.
                        GPSAlertOverlay alertOverlay = _visibleAlerts.get(alert.getType());
                        if (alertOverlay != null) {
                            ((ImageView) rl_alert.findViewById(R.id.iv_alert_visible)).setImageResource(R.drawable.baseline_visibility_off_black_18);
                            _mapFrg.clearMapLayer(alertOverlay);
                            alertOverlay = null;
                        } else {
                            alertOverlay = new GPSAlertOverlay(getApplicationContext(), alert);
                            _mapFrg.addMapLayer(alertOverlay);
                            ((ImageView) rl_alert.findViewById(R.id.iv_alert_visible)).setImageResource(R.drawable.baseline_visibility_black_18);
                        }
                        // Storing null, rather than removing the key, records the type as hidden;
                        // the redraw makes the added or removed layer appear.
                        _visibleAlerts.put(alert.getType(), alertOverlay);

                        _mapFrg.invalidateMap();
                    }
                });
                _ll_alerts.addView(rl_alert);
            }
        }
    }
}
