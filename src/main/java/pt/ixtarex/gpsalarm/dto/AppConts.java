/*
 * Keeps the terms acceptance and the user's phone number in the private "useracceptterms"
 * preferences. It starts the SMS checker service only once those terms are accepted. acceptTerms
 * writes both values, hasAcceptedTerms gates startSMSCheckerService, and getPhoneNr reads the
 * number back within this package.
 */
package pt.ixtarex.gpsalarm.dto;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pt.ixtarex.gpsalarm.SMSCheckerService;
import pt.cytafen.core.ggutils.GGLogger;

public class AppConts {

    /**
     * Does nothing until terms are accepted. Otherwise it scans the running services and returns
     * early if it finds this package's SMSCheckerService, so no second start request is sent while
     * it runs.
     */
    public static void startSMSCheckerService(Context ctx) {
        if (hasAcceptedTerms(ctx)) {
            ActivityManager manager = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service:
                        manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (SMSCheckerService.class.getName().equals(
                            service.service.getClassName()) && service.service.getPackageName().equals(ctx.getPackageName())) {
                        GGLogger.log_i("pt.ixtarex.gpsalarm.OnBootReceiver",
                                "SMS checker service is already runnig...");
                        return;
                    }
                }
            }
            ctx.startService(new Intent(ctx,SMSCheckerService.class));
        }
    }

    public static void acceptTerms(Context ctx, boolean status, String phonenr) {
        SharedPreferences.Editor e = ctx.getSharedPreferences("useracceptterms",
                Context.MODE_PRIVATE).edit();
        e.putBoolean("accept", status);
        e.putString("phonenr", phonenr);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values for the next read.
        e.apply();
    }

    /**
     * With no stored number it returns the literal text "null". Any "+" is removed, so "+123456"
     * becomes "123456".
     */
    static String getPhoneNr(Context ctx) {
        return ctx.getSharedPreferences("useracceptterms", Context.MODE_PRIVATE)
                .getString("phonenr", "null").replace("+","");
    }

    public static boolean hasAcceptedTerms(Context ctx) {
        return ctx.getSharedPreferences("useracceptterms", Context.MODE_PRIVATE).
                getBoolean("accept", false);
    }
}
