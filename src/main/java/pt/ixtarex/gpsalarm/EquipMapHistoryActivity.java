/*
 * Shows the stored location and alert points of one equipment on an OSM map, one day at a time.
 * onCreate reads the equipment row id from the intent, binds the views and sets the title. Each
 * onResume calls loadHistory, which reopens the database that onPause closed, queries points for
 * _histDate filtered by _visible_points, and creates or refreshes the marker overlay. Marker
 * clicks set _selectedPOINT and slide in a card with its details. The date picker and the layer
 * buttons change those query inputs and call loadHistory again.
 */
package pt.ixtarex.gpsalarm;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;

import java.util.Calendar;
import java.util.Date;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.GPSEquipMapOverlay;
import pt.ixtarex.gpsalarm.dto.GPSEquipsFromDB;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggmaps.GGOSMMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.GGUtils;

public class EquipMapHistoryActivity extends AppCompatActivity {
    // Extras
    public static final String EXTRA_GPSEQUIP_ID = "extr_id";

    // DB
    private SQLiteEquipsDB _db;
    /**
     * Row id of the equipment from EXTRA_GPSEQUIP_ID, or -1 when the extra is absent.
     */
    private long rowID;

    private GPSEquipMapOverlay _equipsOverlay;
    private GPSEquip _selectedPOINT;

    // Date
    private Button _bt_seldate;
    /**
     * Stays null until the first loadHistory; null there marks the first load, which asks the
     * database for the latest history.
     */
    private Calendar _histDate = null;

    // Map
    private GGOSMMapFragment _mapFrg;
    /**
     * Cleared after the first non-empty load, so the map zooms to the data bounds once per
     * activity instance; later reloads keep the user's view.
     */
    private boolean zoomToMAxBounds = true;

    // ScreenMsg
    private LinearLayout _ll_screenmsg;

    // Popup info
    private CardView _cv_popup;
    private TextView _tv_ename;
    private TextView _tv_egps, _tv_egpsdh;
    private TextView _tv_eindi;
    private TextView _tv_etlf;
    private ImageView _iv_alrtPIC;
    private TextView _tv_alertText;

    private Animation _bottomSwipe;
    private Animation _topSwipe;

    /**
     * Comma-terminated list of visible point types, one digit and a comma each: 0 for plain
     * locations (ib_locs) and 1 to 5 for the alert buttons. It starts with all six, matching the
     * six buttons selected in onCreate, and is passed straight to getEquipHistory.
     */
    private String _visible_points = "0,1,2,3,4,5,";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equip_maphist);
        rowID = getIntent().getLongExtra(EXTRA_GPSEQUIP_ID, -1);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Pads the toolbar top by the status bar height so its content sits below the status
            // bar.
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        _cv_popup = findViewById(R.id.cv_popup);

        _mapFrg = (GGOSMMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // Initial centre and zoom, shown until the first non-empty history load zooms to the
        // points' bounding box.
        _mapFrg.setCenterMap(new GeoPoint(39.69484150, -8.13031270));
        _mapFrg.setMapZoom(7.0);

        _ll_screenmsg = findViewById(R.id.ll_screenmsg);
        _bt_seldate = findViewById(R.id.bt_date);

        _tv_ename = findViewById(R.id.tv_name);
        _tv_etlf = findViewById(R.id.tv_tlf);
        _tv_eindi = findViewById(R.id.tv_indi);
        _tv_egps = findViewById(R.id.tv_gps_coords);
        _tv_egpsdh = findViewById(R.id.tv_gps_dh);
        _iv_alrtPIC = findViewById(R.id.iv_alert_pic);
        _tv_alertText = findViewById(R.id.tv_alert_text);

        findViewById(R.id.ib_locs).setSelected(true);
        findViewById(R.id.ib_al_unplug).setSelected(true);
        findViewById(R.id.ib_al_ignition).setSelected(true);
        findViewById(R.id.ib_al_vel).setSelected(true);
        findViewById(R.id.ib_al_crash).setSelected(true);
        findViewById(R.id.ib_al_townig).setSelected(true);



        _bt_seldate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EquipMapHistoryActivity.this.selectDate();
            }
        });

        findViewById(R.id.ib_closepopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectedPOINT = null;
                // -1 clears the overlay's highlighted marker.
                _equipsOverlay.setSelected(-1);
                _mapFrg.invalidateMap();
                closeSelectionPopup();
            }
        });

        _bottomSwipe = AnimationUtils.loadAnimation(this, R.anim.bottom_swipe_bootom2top);
        _topSwipe = AnimationUtils.loadAnimation(this, R.anim.bootom_swipe_top2bottom);

        // Opened here so the title can be read; onPause closes and nulls it, and loadHistory
        // reopens it.
        if (_db == null)
            _db = new SQLiteEquipsDB(this, 2);
        setTitle(_db.getEquipByRowID(rowID).getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadHistory();
    }

    @Override
    protected void onPause() {
        if (_db != null) {
            _db.close();
            _db = null;
        }
        super.onPause();
    }

    /**
     * Builds the query day, fetches the filtered points and syncs the overlay and popup with them.
     * The overlay is created and added as a layer only once; later loads pass new points to
     * updateEquips. An empty result nulls the overlay and clears all layers, so the next non-empty
     * load builds a fresh one.
     */
    private void loadHistory() {
        if (_db == null)
            _db = new SQLiteEquipsDB(this, 2);
        boolean isLatest = false;
        // The first load uses the current day with hour, minute, second and millisecond cleared.
        // Later loads keep whatever day the picker set.
        if (_histDate == null) {
            _histDate = Calendar.getInstance();
            _histDate.set(Calendar.HOUR_OF_DAY, 0);
            _histDate.set(Calendar.MINUTE, 0);
            _histDate.set(Calendar.SECOND, 0);
            _histDate.set(Calendar.MILLISECOND, 0);
            isLatest = true;
        }
        _bt_seldate.setText(GGDateTimeUtils.getFormatedDate(DateFormat.getLongDateFormat(this), _histDate.getTime()));

        // isLatest is true only on the first load, when _histDate was just set to today's
        // midnight.
        final GPSEquipsFromDB locs_hist = _db.getEquipHistory(rowID, _histDate.getTimeInMillis(), isLatest, _visible_points);

        if (locs_hist.getEquips().size() > 0) {
            _ll_screenmsg.setVisibility(View.GONE);
            if (_equipsOverlay == null) {
                _equipsOverlay = new GPSEquipMapOverlay(this, locs_hist.getEquips(), true, new GPSEquipMapOverlay.OnClusterClickListener() {
                    @Override
                    public void onClusterMarkerClick(BoundingBox boundingBox) {
                        _mapFrg.zoomToBoundingBox(boundingBox, false);
                        _selectedPOINT = null;
                        _equipsOverlay.setSelected(-1);
                        closeSelectionPopup();
                    }

                    @Override
                    public void onSingleMarkerClick(GPSEquip equip) {
                        _selectedPOINT = equip;
                        _equipsOverlay.setSelected(_selectedPOINT.getRowID());
                        openSelectionPopup();
                    }

                    @Override
                    public void onNotthingClick() {
                        _selectedPOINT = null;
                        _equipsOverlay.setSelected(-1);
                        _mapFrg.invalidateMap();
                        closeSelectionPopup();
                    }
                });
                _mapFrg.addMapLayer(_equipsOverlay);
            } else {
                _equipsOverlay.updateEquips(locs_hist.getEquips(), true);
            }
            if (_equipsOverlay != null) {
                // A selection that survived the reload, for example across onPause and onResume,
                // keeps its popup open and refreshed.
                if (_selectedPOINT != null) {
                    openSelectionPopup();
                } else {
                    closeSelectionPopup();
                    if (zoomToMAxBounds) {
                        zoomToMAxBounds = false;
                        // The one-time zoom to the bounding box runs one second later; locs_hist
                        // is final so the Runnable can capture it.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _mapFrg.zoomToBoundingBox(locs_hist.getInfoBoudingBox(), false);
                            }
                        }, 1000);
                    }
                }
                _mapFrg.invalidateMap();
            }
        } else {
            // No points for this day and filter, so the "no data" message is shown instead of
            // markers.
            _equipsOverlay = null;
            _ll_screenmsg.setVisibility(View.VISIBLE);
            _mapFrg.clearMapLayers();
            closeSelectionPopup();
        }
    }

    /**
     * Fills the card from _selectedPOINT, which must be non-null, and uses _db for alert details,
     * so the database must be open. It then recentres the map and slides the card in if it is
     * hidden.
     */
    private void openSelectionPopup() {



        // The card becomes visible when the animation starts, and the animation is cleared when it
        // ends.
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

        _tv_ename.setText(_selectedPOINT.getName());
        _tv_eindi.setText(getString(R.string.equip_tlf_inicative_format, _selectedPOINT.getIndicative()));
        _tv_etlf.setText(_selectedPOINT.getTlf());
        _tv_egps.setText(GGUtils.formatLatLon(_selectedPOINT.getGeoLat(), _selectedPOINT.getGeoLon()));
        _tv_egpsdh.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(_selectedPOINT.getGeoLocDate())));
        // An alert type above 0 marks an alert point. The Pair holds a drawable resource id and a
        // message.
        if (_selectedPOINT.getAlertType() > 0) {
            Pair<Integer, String> pair = _db.getAlert(_selectedPOINT.getAlertId(), _selectedPOINT.getAlertType()).getAlertPicAndMsg(this);

            _iv_alrtPIC.setVisibility(View.VISIBLE);
            _tv_alertText.setVisibility(View.VISIBLE);


            _iv_alrtPIC.setImageResource(pair.first);
            _tv_alertText.setText(pair.second);


        } else {
            _iv_alrtPIC.setVisibility(View.GONE);
            _tv_alertText.setVisibility(View.GONE);
        }

        // Shift the map center so the selected point is not hidden behind the popup
        GeoPoint from = (GeoPoint) _mapFrg.geoPointFromPixels(0, 0);
        // A worked example for the shift: if latitude drops 0.02 from pixel row 0 to the card's
        // height of 300 px and the map is 1200 px tall, the offset is -0.02 * 300 / 1200 = -0.005.
        // The new centre is then 0.005 south of the point, so the point shows above the centre.
        GeoPoint too = (GeoPoint) _mapFrg.geoPointFromPixels(_mapFrg.getMapViewWidth(), _cv_popup.getHeight());
        double latOverHeightDif = ((too.getLatitude() - from.getLatitude()) * _cv_popup.getHeight()) / _mapFrg.getMapViewHeight();
        latOverHeightDif = _selectedPOINT.getGeoLat() + latOverHeightDif;
        _mapFrg.animateTo(new GeoPoint(latOverHeightDif, _selectedPOINT.getGeoLon()));

        // Only the INVISIBLE state triggers the slide-in; a card that is already visible just gets
        // its text and position updated.
        if (_cv_popup.getVisibility() == View.INVISIBLE) {
            _cv_popup.startAnimation(_bottomSwipe);
        }


    }

    /**
     * Animates the card out only when it is VISIBLE. It is set to INVISIBLE rather than GONE,
     * which is the state openSelectionPopup checks before sliding it back in.
     */
    private void closeSelectionPopup() {
        if (_cv_popup.getVisibility() == View.VISIBLE) {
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
            _cv_popup.startAnimation(_topSwipe);
        }
    }

    /**
     * Opens a date picker preset to _histDate. _histDate is non-null here because loadHistory ran
     * in onResume. Always returns true.
     */
    private boolean selectDate() {
        CalendarDatePickerDialogFragment fragment = new CalendarDatePickerDialogFragment()
                .setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Only the day fields change; hour, minute, second and millisecond stay
                        // zero from the first load. The selection is dropped before reloading the
                        // chosen day.
                        _histDate.set(Calendar.YEAR, year);
                        _histDate.set(Calendar.MONTH, monthOfYear);
                        _histDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        _selectedPOINT = null;
                        closeSelectionPopup();
                        loadHistory();
                    }
                })
                .setPreselectedDate(_histDate.get(Calendar.YEAR), _histDate.get(Calendar.MONTH), _histDate.get(Calendar.DAY_OF_MONTH))
                .setDateRange(null, new MonthAdapter.CalendarDay())
                .setFirstDayOfWeek(Calendar.SUNDAY);
        fragment.show(getSupportFragmentManager(), EquipMapHistoryActivity.class.getName());
        return true;
    }

    //region OnLayerMenuClick
    public void onLayerMenuClick(View v) {
        String visFilter = "##";
        switch (v.getId()) {
            case R.id.ib_locs:
                visFilter = "0,";
                break;
            case R.id.ib_al_unplug:
                visFilter = "1,";
                break;
            case R.id.ib_al_ignition:
                visFilter = "2,";
                break;
            case R.id.ib_al_vel:
                visFilter = "3,";
                break;
            case R.id.ib_al_crash:
                visFilter = "4,";
                break;
            case R.id.ib_al_townig:
                visFilter = "5,";
                break;

        }

        if (_visible_points.contains(visFilter)) {
            _visible_points = _visible_points.replace(visFilter, "");
            v.setSelected(false);
        } else {
            _visible_points += visFilter;
            v.setSelected(true);
        }
        // A selected point of a type now hidden is no longer selected.
        if (_selectedPOINT != null && !_visible_points.contains(_selectedPOINT.getAlertType() + ",")) {
            _selectedPOINT = null;
        }
        loadHistory();

    }
    //endregion

}
