/*
 * Screen that shows the app version and, on one button tap, starts TermsActivity in view-only
 * mode.
 */
package pt.ixtarex.gpsalarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and version, with one button that opens the terms for reading only.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
        findViewById(R.id.bt_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra set to true tells TermsActivity to open for reading only.
                startActivity(new Intent(getApplicationContext(), TermsActivity.class)
                        .putExtra(TermsActivity.EXTRA_ONLY_VIEW_TERMS, true));
            }
        });
    }
}
