/*
 * Lists the stored GPS equipments, filtered by two checkboxes for equipments with and without GPS,
 * and offers per-row actions. onResume rebuilds the list and registers a receiver for the
 * SMS-received broadcast, which rebuilds it again. onPause closes the database and unregisters
 * that receiver. The row buttons open the config screen or the map history for that row's id, or
 * send a coordinates request SMS to the equipment.
 */
package pt.ixtarex.gpsalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import pt.ixtarex.gpsalarm.adapters.EquipsAdapter;
import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.SMSSender;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGLayoutUtils;

public class EquipsListActivity extends AppCompatActivity {
    public static final String EXTRA_FILTER_BINARY = "extra_filterbin";

    /**
     * Index 0 follows the "with GPS" checkbox and index 1 the "without GPS" one. It is passed as
     * is to getAllGPSEquips and defaults to both true.
     */
    private boolean[] _filterBin;
    private SQLiteEquipsDB db;
    private ListView lv_equips;
    private EquipsAdapter adapter;

    private IntentFilter syncIntentfilter;
    private BroadcastReceiver syncrecivier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equips_list);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        // The extra array is used as given, so it needs at least two entries for the checkbox
        // indexes below.
        if (getIntent().hasExtra(EXTRA_FILTER_BINARY))
            _filterBin = getIntent().getBooleanArrayExtra(EXTRA_FILTER_BINARY);
        else
            _filterBin = new boolean[]{true, true};
        lv_equips = findViewById(R.id.lv_myequips);
        CheckBox cb_withGPS = findViewById(R.id.cb_filtergps);
        CheckBox cb_withoutGPS = findViewById(R.id.cb_filternogps);
        cb_withGPS.setChecked(_filterBin[0]);
        cb_withoutGPS.setChecked(_filterBin[1]);
        cb_withGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _filterBin[0] = isChecked;
                rebuildList();
            }
        });
        cb_withoutGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _filterBin[1] = isChecked;
                rebuildList();
            }
        });
    }

    @Override
    protected void onPause() {
        if (db != null) {
            db.close();
            db = null;
        }
        // Pairs with registerReceiver in onResume, which always runs before onPause, so the
        // receiver is registered at this point.
        unregisterReceiver(syncrecivier);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        rebuildList();
        // The filter and receiver are built once and reused on every resume; the receiver only
        // rebuilds the list.
        if (syncIntentfilter == null) {
            syncIntentfilter = new IntentFilter();
            syncIntentfilter.addAction(SMSReceiver.BR_ACTION_SMS_RECIVE);
        }
        if (syncrecivier == null) {
            syncrecivier = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    rebuildList();
                }
            };
        }
        registerReceiver(syncrecivier, syncIntentfilter);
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

    /**
     * Reopens the database if onPause closed it, then queries with the current filter flags. The
     * first call creates the adapter and attaches it to the list; later calls hand the new list to
     * changeEquips.
     */
    private void rebuildList() {
        if (db == null)
            db = new SQLiteEquipsDB(this, 1);
        ArrayList<GPSEquip> equipsList = db.getAllGPSEquips(_filterBin);
        if (adapter == null) {
            // The row is looked up through adapter.getItem at click time, so a click after a
            // rebuild acts on the current list.
            adapter = new EquipsAdapter(this, equipsList, new EquipsAdapter.OnOptionClickListnner() {
                @Override
                public void onOptionClick(int position, View viewClick) {
                    switch (viewClick.getId()) {
                        case R.id.bt_config:
                            startActivity(new Intent(getApplicationContext(), EquipConfigActivity.class)
                                    .putExtra(EquipConfigActivity.EXTRA_GPSEQUIP_ID, ((GPSEquip) adapter.getItem(position)).getRowID()));
                            break;
                        case R.id.bt_hist:
                            startActivity(new Intent(getApplicationContext(), EquipMapHistoryActivity.class)
                                    .putExtra(EquipMapHistoryActivity.EXTRA_GPSEQUIP_ID, ((GPSEquip) adapter.getItem(position)).getRowID()));
                            break;
                        case R.id.bt_locsync:
                            SMSSender.gpscoordsrequest(getApplicationContext(), (GPSEquip) adapter.getItem(position), false);
                            break;
                    }
                }
            });
            lv_equips.setAdapter(adapter);
        } else {
            adapter.changeEquips(equipsList);
        }
    }
}
