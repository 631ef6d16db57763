/*
 * Form that adds a new tracking unit, or edits a stored one when EXTRA_TOEDIT names an existing
 * row. onCreate fills the model spinner and, in edit mode, copies the stored fields into the form
 * and locks the password field. The save menu item checks name and phone, then inserts or updates
 * the row with the current time. It then sends a coordinates request SMS built from the form
 * values and finishes with RESULT_OK. The database helper is opened on create or resume and closed
 * on pause.
 */
package pt.ixtarex.gpsalarm;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.Date;

import pt.ixtarex.gpsalarm.dto.GPSEquip;
import pt.ixtarex.gpsalarm.dto.SMSSender;
import pt.ixtarex.gpsalarm.sqlite.SQLiteEquipsDB;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.adapters.GGArrayBaseAdapter;

public class EquipEditActivity extends AppCompatActivity {

    private EditText et_name, et_pwd, et_tlf;
    private Spinner sp_indicativos, sp_types;

    /**
     * Parallel to the label array given to the adapter: position i here matches label i, and edit
     * mode finds the spinner position by searching this array.
     */
    private static final long[] MODELS_IDS = new long[]{GPSEquip.MODEL_T_FMB920};
    private SQLiteEquipsDB _db;
    public static final String EXTRA_TOEDIT = "extra_idoedit";
    /**
     * Stays null in add mode; saveData picks insert or update by checking it.
     */
    private GPSEquip _toEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipedit);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        et_name = findViewById(R.id.et_name);
        et_pwd = findViewById(R.id.et_pwd);
        et_tlf = findViewById(R.id.et_tlf);

        sp_indicativos = findViewById(R.id.sp_indicativos);

        sp_types = findViewById(R.id.sp_type);
        sp_types.setAdapter(new GGArrayBaseAdapter(this, MODELS_IDS,
                new String[]{
                        getString(R.string.equip_model_t_fmb920)
                }));

        if(_db == null){
            _db = new SQLiteEquipsDB(this, 2);
        }

        // Without the extra, _toEdit stays null and the form opens empty for a new unit.
        if(getIntent().hasExtra(EXTRA_TOEDIT)){
            _toEdit = _db.getEquipByRowID(getIntent().getLongExtra(EXTRA_TOEDIT, -1));
        }

        if(_toEdit != null){
            et_name.setText(_toEdit.getName());
            et_tlf.setText(_toEdit.getTlf());
            et_pwd.setText(_toEdit.getPwd());
            // The field is locked, but its shown value is still passed to editEquip on save.
            et_pwd.setEnabled(false);
            for(int i = 0; i < MODELS_IDS.length; i++){
                if(MODELS_IDS[i] == _toEdit.getModel()){
                    sp_types.setSelection(i);
                    break;
                }
            }
            // The country code is matched by comparing each item's text; if none matches, the
            // spinner keeps its default selection.
            for(int i = 0; i < sp_indicativos.getCount(); i++){
                if(sp_indicativos.getItemAtPosition(i).toString().equals(_toEdit.getIndicative())){
                    sp_indicativos.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.menu_new:
                saveData();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_equipedit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closed without a null check; onCreate or onResume always set it before this runs.
        _db.close();
        _db = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(_db == null){
            _db = new SQLiteEquipsDB(this, 2);
        }
    }

    private void saveData(){
        // Only name and phone are required; an empty password is accepted and saved.
        if(et_name.getText().toString().equals("")
                || et_tlf.getText().toString().equals("")){
            Snackbar.make(et_name, "Deve preencher todos os campos obrigat\u00f3rios", Snackbar.LENGTH_SHORT).show();
        }else{
            Date date = new Date();
            if(this._toEdit == null) {
                // The model is the spinner's selected item id, cast from long to int, and the
                // current time is stored with the row.
                _db.insertEquip(et_name.getText().toString(),
                        sp_indicativos.getSelectedItem().toString(),
                        et_tlf.getText().toString(),
                        et_pwd.getText().toString(),
                        (int) sp_types.getSelectedItemId(),
                        date.getTime());
            }else{
                _db.editEquip(this._toEdit.getRowID(),
                        et_name.getText().toString(),
                        sp_indicativos.getSelectedItem().toString(),
                        et_tlf.getText().toString(),
                        et_pwd.getText().toString(),
                        (int) sp_types.getSelectedItemId(),
                        date.getTime());
            }
            // The request is built from the form fields, not the stored row, so it goes to the
            // number just entered.
            SMSSender.gpscoordsrequest(this,
                    new GPSEquip(sp_indicativos.getSelectedItem().toString(),
                            et_tlf.getText().toString(),
                            (int) sp_types.getSelectedItemId(),
                            et_pwd.getText().toString()),
                    true);
            // RESULT_OK is set only on this path; the validation failure above keeps the form
            // open.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
