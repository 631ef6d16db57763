/*
 * Asks on creation for whichever of fine location and storage write is not yet held, on API 23 and
 * later. It then calls the subclass hook onFinishRequPermissions: at once when nothing is missing
 * or the API is older, or else when the request result arrives. The result is only logged, and the
 * hook runs whether or not anything was granted.
 */
package pt.cytafen.core.ggmaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.cytafen.core.ggutils.GGLogger;

public abstract class GGOSMReqPermActivity extends AppCompatActivity {
    private static final String TAG = "GGOSMReqPermActivity";
    /**
     * Matches the permission result to the request sent in onCreate.
     */
    private final int REQUEST_CODE_ASK_FOR_PERMISSIONS = 6546;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GGLogger.log_i(TAG, "Request user permissons");
            List<String> perms_required = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms_required.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms_required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!perms_required.isEmpty()) {
                // The answer arrives later in onRequestPermissionsResult, which then calls the
                // hook.
                requestPermissions(perms_required.toArray(new String[perms_required.size()]), REQUEST_CODE_ASK_FOR_PERMISSIONS);
            } else {
                GGLogger.log_i(TAG, "All permissions granted");
                onFinishRequPermissions();
            }
        } else {
            GGLogger.log_i(TAG, "Not necessary requet user permissions");
            onFinishRequPermissions();
        }

        super.onCreate(savedInstanceState);
    }

    protected abstract void onFinishRequPermissions();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_FOR_PERMISSIONS) {
            final Map<String, Integer> perms = new HashMap<>();

            // Permissions that were never requested were already held, so both start as granted
            // and the returned results overwrite them. For example, if only storage was asked for
            // and denied, the log reads "Only location permission granted".
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // An interrupted request returns empty arrays, which leaves both permissions marked as
            // granted.
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }

            Boolean locationGranted = perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            Boolean storageGranted = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            if (locationGranted && storageGranted) {
                GGLogger.log_i(TAG, "All permissions granted");
            } else if (locationGranted) {
                GGLogger.log_i(TAG, "Only location permission granted");
            }  else if (storageGranted) {
                GGLogger.log_i(TAG, "Only store permission granted");
            } else {
                GGLogger.log_i(TAG, "No permisson granted");
            }

            // The hook runs on every outcome, so subclasses must check permissions themselves.
            onFinishRequPermissions();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
