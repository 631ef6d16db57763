/*
 * Shows the bundled terms page in a WebView. Unless launched with EXTRA_ONLY_VIEW_TERMS set, it
 * also collects a phone number and an acceptance tick before moving on. Accepting stores the
 * choice and the number through AppConts, then checkPermissons either requests the five SMS,
 * location and storage permissions or calls gotoNext directly. onRequestPermissionsResult closes
 * the loop: if everything is granted it calls gotoNext, which opens EquipsMapActivity, starts the
 * SMS checker service and finishes this screen. A denial keeps the user here with a retry action
 * that runs checkPermissons again.
 */
package pt.ixtarex.gpsalarm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import pt.ixtarex.gpsalarm.dto.AppConts;

public class TermsActivity extends AppCompatActivity {

    /**
     * Boolean intent extra. When true the screen is read-only: both forms are hidden and a back
     * button is shown instead.
     */
    public static final String EXTRA_ONLY_VIEW_TERMS = "onlyview";
    private EditText _et_phone;
    private Spinner _sp_indicative;
    private Button _bt_accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        WebView webView = findViewById(R.id.wv_terms);
        // Transparent so the layout background shows behind the terms page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl("file:///android_asset/terms_conditions.html");
        if (getIntent().getBooleanExtra(EXTRA_ONLY_VIEW_TERMS,false)) {
            findViewById(R.id.ll_phoneform).setVisibility(View.GONE);
            findViewById(R.id.ll_aceptedform).setVisibility(View.GONE);
            ImageButton ibBack = findViewById(R.id.ib_back);
            ibBack.setVisibility(View.VISIBLE);
            ibBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsActivity.this.onBackPressed();
                }
            });
        } else {
            // A returning user who already accepted skips the form. The permission check can jump
            // to the map and finish this activity at once, while the form below still gets wired
            // up.
            if (AppConts.hasAcceptedTerms(this))
                checkPermissons();
            _bt_accept = findViewById(R.id.bt_accept);
            _et_phone = findViewById(R.id.et_phone);
            _sp_indicative = findViewById(R.id.sp_indicativos);
            CheckBox cbAccept = findViewById(R.id.cb_accpet);
            // The accept button is enabled only while the box is ticked, so its enabled state
            // mirrors the acceptance.
            cbAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _bt_accept.setEnabled(isChecked);
                }
            });
            findViewById(R.id.bt_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty number blocks acceptance and shows a short warning. Any non-empty
                    // text is accepted as typed.
                    if (!_et_phone.getText().toString().equals("")) {
                        // The stored number is the selected prefix followed by the typed text, so
                        // a prefix "+1" and typed "23456" store "+123456". The status comes from
                        // the button's enabled state, which the checkbox keeps true while ticked.
                        AppConts.acceptTerms(getApplicationContext(),
                                v.isEnabled(),_sp_indicative.getSelectedItem().toString()
                                        + _et_phone.getText().toString());
                        checkPermissons();
                    } else {
                        Snackbar.make(_bt_accept, R.string.terms_phone_warning,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only results for the code used in checkPermissons are handled here.
        if (requestCode == 4785) {
            // A single denied permission stops the flow and shows a persistent retry action. Empty
            // arrays, from an interrupted request, count as a denial.
            for (int i=0;i<Math.max(1, permissions.length);i++) {
                if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(_bt_accept, R.string.terms_permissions_nedded,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.terms_check_permissions,
                                    new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TermsActivity.this.checkPermissons();
                                }
                            }).show();
                    return;
                }
            }
            // Reached only when every requested permission came back granted.
            gotoNext();
        }
        // Runs for other request codes and after a full grant; the denial path returns before
        // reaching it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * startSMSCheckerService starts the service only once terms are accepted. Finishing removes
     * this screen, so Back from the map does not return to the terms.
     */
    private void gotoNext() {
        startActivity(new Intent(getApplicationContext(), EquipsMapActivity.class));
        AppConts.startSMSCheckerService(TermsActivity.this);
        finish();
    }

    /**
     * If any one of the five permissions is missing, all five are requested together under the
     * code that onRequestPermissionsResult checks. If all are held, or on releases before API 23
     * where no runtime request is made, it proceeds at once.
     */
    private void checkPermissons() {
        if (ActivityCompat.checkSelfPermission(TermsActivity.this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(TermsActivity.this,
                        Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(TermsActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(TermsActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(TermsActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] {
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        4785);
            } else
                gotoNext();
        } else
            gotoNext();
    }
}
