/*
 * Shows one tracking unit's details and its five alert switches, and turns a tap on a setting row
 * into an SMS command plus a stored request time. loadConfigs looks up the unit by the row id in
 * the intent, then loadAlerts sets each switch and shows a waiting label for each alert whose
 * request-time column is later than its plain time column. Each tap in triggerClickOnConfig sends
 * the command, writes the request time and shows the label at once. The label stays until the
 * stored time catches up. The database helper is opened on create or resume and closed on pause,
 * and a receiver registered only while resumed calls loadAlerts when the SMSReceiver action
 * arrives.
 */
package pt.ixtarex.gpsalarm;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.SMSSender;
import pt.ixtarex.gpsalarm.frags.DialogFragConfigVelocity;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.fragments.GGFragmentConfirm;

public class EquipConfigActivity extends AppCompatActivity {

    /**
     * The unit on screen, reloaded on every onResume and read by every click handler and by
     * deleteEquip.
     */
    private GPSEquip _equip;
    /**
     * Opened lazily and set to null in onPause; loadAlerts, triggerClickOnConfig and deleteEquip
     * use it without a null check, so they rely on running while the activity is resumed.
     */
    private SQLiteEquipsDB _db;
    /**
     * Intent extra holding the unit's row id; when it is absent, -1 is passed to the lookup.
     */
    public static final String EXTRA_GPSEQUIP_ID = "extr_id";
    /**
     * One label per alert, visible while a sent change has a request time later than the alert's
     * stored time.
     */
    private TextView _tv_wait_unplug, _tv_wait_ignit,
                     _tv_wait_overspeed, _tv_wait_crash, _tv_wait_towing;
    private Switch _sw_unplug, _sw_ignit, _sw_overspeed, _sw_crash, _sw_towing;
    /**
     * Filter and receiver are built once and reused; the receiver is registered in onResume and
     * unregistered in onPause, so the two calls must stay paired.
     */
    private IntentFilter syncIntentfilter;
    private BroadcastReceiver syncrecivier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equip_config);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        // On API 19 and up the toolbar gets top padding equal to the status bar height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Both activities build this helper with the same second argument, 2; keep every
        // construction equal.
        if(_db == null){
            _db = new SQLiteEquipsDB(this, 2);
        }
        _tv_wait_unplug = findViewById(R.id.tv_wait_unplug);
        _tv_wait_ignit = findViewById(R.id.tv_wait_ignition);
        _tv_wait_overspeed = findViewById(R.id.tv_wait_overspeed);
        _tv_wait_crash = findViewById(R.id.tv_wait_crash);
        _tv_wait_towing = findViewById(R.id.tv_wait_towing);
        _sw_unplug = findViewById(R.id.sw_status_unplug);
        _sw_ignit = findViewById(R.id.sw_status_ignition);
        _sw_overspeed = findViewById(R.id.sw_status_overspeed);
        _sw_crash = findViewById(R.id.sw_status_crash);
        _sw_towing = findViewById(R.id.sw_status_towing);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before the receiver is registered, so _db and _equip are set before any broadcast
        // can reach loadAlerts.
        loadConfigs();
        if(syncIntentfilter == null){
            syncIntentfilter = new IntentFilter();
            syncIntentfilter.addAction(SMSReceiver.BR_ACTION_SMS_RECIVE);
        }

        if(syncrecivier == null){
            syncrecivier = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loadAlerts();
                }
            };
        }
        registerReceiver(syncrecivier, syncIntentfilter);
    }

    @Override
    protected void onPause() {
        // The helper is closed here and rebuilt by loadConfigs on the next onResume.
        if(_db != null) {
            _db.close();
            _db = null;
        }
        unregisterReceiver(syncrecivier);
        super.onPause();
    }

    private void loadConfigs(){
        if(_db == null){
            _db = new SQLiteEquipsDB(this, 2);
        }
        // The result is used on the next lines without a null check, so the extra must name an
        // existing row.
        _equip = _db.getEquipByRowID(getIntent().getLongExtra(EXTRA_GPSEQUIP_ID, -1));
        TextView tmp = findViewById(R.id.tv_name);
        tmp.setText(_equip.getName());
        tmp = findViewById(R.id.tv_tlf);
        // Prefix and number are joined with no separator; for example, "+1" and "5550100" show as
        // "+15550100".
        tmp.setText(this._equip.getIndicative() + this._equip.getTlf());
        tmp = findViewById(R.id.tv_model);
        String model = "";
        // Only MODEL_T_FMB920 has a label; any other model leaves the field empty.
        switch (this._equip.getModel()){
            case GPSEquip.MODEL_T_FMB920:
                model = this.getString(R.string.equip_model_t_fmb920);
        }
        tmp.setText(model);


        // The alert settings block is shown only for MODEL_T_FMB920 and hidden for every other
        // model.
        switch (this._equip.getModel()){
            case GPSEquip.MODEL_T_FMB920:
                this.findViewById(R.id.ll_alertconfs).setVisibility(View.VISIBLE);
                break;
            default:
                this.findViewById(R.id.ll_alertconfs).setVisibility(View.GONE);
        }

        loadAlerts();
    }

    private void loadAlerts(){
        // Only the first row of the cursor is read; if it is null or empty, the switches and
        // labels keep their current state.
        Cursor alerts = this._db.getAlerts(this._equip.getRowID());
        if(alerts!= null && alerts.moveToFirst()){
            // State columns hold ints; any value above 0 turns the switch on.
            this._sw_unplug.setChecked(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName())) > 0);
            this._sw_ignit.setChecked(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName())) > 0);
            this._sw_overspeed.setChecked(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName())) > 0);
            this._sw_crash.setChecked(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_CRASH_STATE.getName())) > 0);
            this._sw_towing.setChecked(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_TOWING_STATE.getName())) > 0);
            // A label hides when the stored time is equal to or later than the request time; for
            // example, request 1000 and stored 900 keep the label visible, and stored 1000 hides
            // it.
            if(alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_DH.getName()))
                >= alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_REQUEST_DH.getName()))){
                _tv_wait_unplug.setVisibility(View.GONE);
            }else{
                _tv_wait_unplug.setVisibility(View.VISIBLE);
            }
            if(alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_IGNITION_DH.getName()))
                    >= alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_IGNITION_REQUEST_DH.getName()))){
                _tv_wait_ignit.setVisibility(View.GONE);
            }else{
                _tv_wait_ignit.setVisibility(View.VISIBLE);
            }
            if(alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_DH.getName()))
                    >= alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_REQUEST_DH.getName()))){
                _tv_wait_overspeed.setVisibility(View.GONE);
            }else{
                _tv_wait_overspeed.setVisibility(View.VISIBLE);
            }
            if(alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_CRASH_DH.getName()))
                    >= alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_CRASH_REQUEST_DH.getName()))){
                _tv_wait_crash.setVisibility(View.GONE);
            }else{
                _tv_wait_crash.setVisibility(View.VISIBLE);
            }
            if(alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_TOWING_DH.getName()))
                    >= alerts.getLong(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_TOWING_REQUEST_DH.getName()))){
                _tv_wait_towing.setVisibility(View.GONE);
            }else{
                _tv_wait_towing.setVisibility(View.VISIBLE);
            }
        }
        // The cursor is closed whether or not it had a row.
        if(alerts != null){
            alerts.close();
        }
    }

    /**
     * Dispatches on the tapped view's id. Each toggle sends the opposite of the switch's current
     * state but leaves the switch unchanged; the switch moves only when loadAlerts runs again.
     */
    public void triggerClickOnConfig(final View view){
        // Both are final because the overspeed listener captures them, so that request time is the
        // time of the tap, not of the confirmation.
        final ContentValues vals = new ContentValues();
        final Date date = new Date();
        switch (view.getId()){
            case R.id.rl_unplug:
                SMSSender.sendConfigUnplug(this, this._equip, !_sw_unplug.isChecked());
                vals.put(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_REQUEST_DH.getName(), date.getTime());
                _db.updatetalert_rqdate(_equip.getRowID(), vals);
                _tv_wait_unplug.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_ignition:
                SMSSender.sendConfigIgnition(this, this._equip, !_sw_ignit.isChecked());
                vals.put(SQLiteEquipsDB.COLUMN_CONF_IGNITION_REQUEST_DH.getName(), date.getTime());
                _db.updatetalert_rqdate(_equip.getRowID(), vals);
                _tv_wait_ignit.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_overspeed:
                // Nothing is sent, stored or shown for overspeed until the dialog's onConfirm runs
                // with the chosen speed.
                DialogFragConfigVelocity dialogFrag = DialogFragConfigVelocity.newInstance();
                dialogFrag.setOnConfirmListenner(new DialogFragConfigVelocity.OnConfirmListenner() {
                    @Override
                    public void onConfirm(int velocidade) {

                        SMSSender.sendConfigOverspeed(getApplicationContext(), _equip, velocidade);
                        vals.put(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_REQUEST_DH.getName(), date.getTime());
                        _db.updatetalert_rqdate(_equip.getRowID(), vals);
                        _tv_wait_overspeed.setVisibility(View.VISIBLE);
                    }
                });
                dialogFrag.show(getSupportFragmentManager(), getClass().getName());


                break;
            case R.id.rl_crash:
                SMSSender.sendConfigCrash(this, this._equip, !_sw_crash.isChecked());
                vals.put(SQLiteEquipsDB.COLUMN_CONF_CRASH_REQUEST_DH.getName(), date.getTime());
                _db.updatetalert_rqdate(_equip.getRowID(), vals);
                _tv_wait_crash.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_towing:
                SMSSender.sendConfigTown(this, _equip, !_sw_towing.isChecked());
                vals.put(SQLiteEquipsDB.COLUMN_CONF_TOWING_REQUEST_DH.getName(), date.getTime());
                _db.updatetalert_rqdate(_equip.getRowID(), vals);
                _tv_wait_towing.setVisibility(View.VISIBLE);
                break;
            // Deletion first asks for confirmation, and deleteEquip runs only when isConfirm is
            // true.
            case R.id.rl_delete:
                final GGFragmentConfirm dialogConfirm = GGFragmentConfirm.newInstance();
                dialogConfirm.setTitle(this.getString(R.string.config_action_delete_title));
                dialogConfirm.setMessage(getString(R.string.config_action_delete_msg));
                dialogConfirm.setOnConfirmListenner(new GGFragmentConfirm.OnConfirmListenner() {
                    @Override
                    public void onConfirm(boolean isConfirm, long idto) {
                        if(isConfirm){
                            // The tapped view is passed on so a failure Snackbar has a view to
                            // anchor to.
                            deleteEquip(view);
                        }
                    }
                });
                dialogConfirm.show(this.getSupportFragmentManager(), this.getClass().getName());
                break;
            case R.id.rl_editequip:
                // Opens the edit form for this row; when it returns, onResume reloads the unit and
                // its alerts.
                this.startActivity(new Intent(this, EquipEditActivity.class).putExtra(EquipEditActivity.EXTRA_TOEDIT, _equip.getRowID()));
                break;
        }
    }

    /**
     * Deletes the unit, then sends an off command for each alert whose state is above 0. Overspeed
     * is sent with speed -1, and the other alerts are sent with false. On success the activity
     * finishes; on failure it shows a Snackbar and stays open.
     */
    private void deleteEquip(View view){
        Cursor alerts = this._db.getAlerts(this._equip.getRowID());
        // The alert row is read before the equipment row is deleted. A cursor runs its query only
        // when it is first moved, so it is moved here.
        alerts.moveToFirst();
        // The off commands are sent only after the row is deleted; if the delete fails, none are
        // sent.
        if(this._db.deleteEquip(this._equip.getRowID())){
            if(alerts.getCount() > 0) {
                if(alerts.moveToFirst()){
                    if(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_UNPLUG_STATE.getName())) > 0){
                        SMSSender.sendConfigUnplug(this, this._equip, false);
                    }
                    if(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_IGNITION_STATE.getName())) > 0){
                        SMSSender.sendConfigIgnition(this, this._equip, false);
                    }
                    if(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_OVERSPEED_STATE.getName())) > 0){
                        SMSSender.sendConfigOverspeed(this, this._equip, -1);
                    }
                    if(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_CRASH_STATE.getName())) > 0){
                        SMSSender.sendConfigCrash(this, this._equip, false);
                    }
                    if(alerts.getInt(alerts.getColumnIndex(SQLiteEquipsDB.COLUMN_CONF_TOWING_STATE.getName())) > 0){
                        SMSSender.sendConfigTown(this, this._equip, false);
                    }
                }
            }
            // The cursor is closed on both branches before the screen finishes or the error is
            // shown.
            alerts.close();
            this.finish();
        }else{
            alerts.close();
            Snackbar.make(view, R.string.config_action_delete_error, Snackbar.LENGTH_SHORT).show();
        }
    }
}
