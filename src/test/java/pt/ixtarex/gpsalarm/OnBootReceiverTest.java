/*
 * Tests the boot receiver by sending BOOT_COMPLETED and reading the next started service from the
 * shadow application. Before the terms are accepted no service starts. After acceptance
 * SMSCheckerService starts. Once the activity manager shadow lists that service as running,
 * another boot starts nothing.
 */
package pt.ixtarex.gpsalarm;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pt.ixtarex.gpsalarm.dto.AppConts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.ixtarex.gpsalarm.Screens.app;

@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {

    private void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.idle();
    }

    @Test
    public void bootStartsTheCheckerOnlyOnceTheTermsAreAcceptedAndNotTwice() {
        boot();
        // getNextStartedService removes the intent it returns, so each check sees only what the
        // preceding boot started.
        assertNull(shadowOf(app()).getNextStartedService());

        AppConts.acceptTerms(app(), true, "+351912345678");
        boot();
        assertEquals(SMSCheckerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Makes the shadow activity manager report SMSCheckerService as running, so the third boot
        // is expected to start nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), SMSCheckerService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        boot();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
