/*
 * Launches the app's launcher activity inside Robolectric and prints its first screen to standard
 * output. It resolves the MAIN/LAUNCHER intent through the PackageManager, builds that activity
 * through full start-up, then walks the window's view tree and prints one line per visible widget
 * in layout order.
 */
package pt.ixtarex.gpsalarm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher does: finds the MAIN/LAUNCHER
 * activity through the PackageManager, launches it and prints what its screen shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // Only the first match is used; if the manifest declares no launcher activity, get(0)
        // throws and the test fails.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // setClassName makes the launcher intent explicit, so the activity still receives the MAIN
        // action and LAUNCHER category; setup() carries it through create, start and resume before
        // the screen is read.
        Activity activity = Robolectric.buildActivity(cls, launcher.setClassName(ctx, name)).setup().get();
        System.out.println("== " + ctx.getString(R.string.app_name) + ": " + name);
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The branches run from narrow to broad: EditText and Button subclasses are TextViews, and
        // a Spinner is a ViewGroup, so each must be matched before a broader branch claims it. Any
        // matched view is treated as a leaf; only plain ViewGroups are descended.
        if (v instanceof Spinner) {
            System.out.println("[spinner] " + ((Spinner) v).getSelectedItem());
        } else if (v instanceof EditText) {
            System.out.println("[field] " + ((EditText) v).getHint() + ": " + ((EditText) v).getText());
        } else if (v instanceof CompoundButton) {
            System.out.println("[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((CompoundButton) v).getText());
        } else if (v instanceof Button) {
            System.out.println("[button] " + ((Button) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
