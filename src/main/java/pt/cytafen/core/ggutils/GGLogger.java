package pt.cytafen.core.ggutils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. log_d has no tag of its own and logs under "GGLogger".
 */
public class GGLogger {
    private static final String TAG = "GGLogger";

    public static void log_i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log_w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void log_d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
