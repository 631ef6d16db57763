/*
 * Logs a boot message for each broadcast it receives and starts the SMS checker service through
 * AppConts.startSMSCheckerService.
 */
package pt.ixtarex.gpsalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pt.ixtarex.gpsalarm.dto.AppConts;
import pt.cytafen.core.ggutils.GGLogger;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GGLogger.log_i(getClass().getName(),"Boot completed");
        AppConts.startSMSCheckerService(context);
    }
}
