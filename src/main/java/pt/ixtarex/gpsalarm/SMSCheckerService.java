/*
 * A started, non-bindable service: onBind returns null. Each start registers a receiver for the
 * app's SMS broadcast action, whose onReceive body takes no action, and onDestroy unregisters it.
 * The filter and receiver are created once and reused on later starts.
 */
package pt.ixtarex.gpsalarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import pt.cytafen.core.ggutils.GGLogger;

public class SMSCheckerService extends Service {

    private IntentFilter intentfilter;
    private BroadcastReceiver bcrecivier;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GGLogger.log_i(getClass().getName(),"Init SMS Checker service...");

        if(intentfilter==null) {
            intentfilter = new IntentFilter();
            intentfilter.addAction(SMSReceiver.BR_ACTION_SMS_RECIVE);
        }
        if(bcrecivier==null) {
            bcrecivier=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                }
            };
        }
        registerReceiver(bcrecivier,intentfilter);

        return START_REDELIVER_INTENT|START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver made in onStartCommand.
        unregisterReceiver(bcrecivier);
        super.onDestroy();
    }
}
