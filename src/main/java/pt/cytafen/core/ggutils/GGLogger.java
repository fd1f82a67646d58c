/*
 * Static helpers that write to android.util.Log; log_d uses the fixed TAG, while the others take a
 * tag or the source class name.
 */
package pt.cytafen.core.ggutils;

import android.util.Log;

/**
 * Logging helpers over android.util.Log.
 */
public class GGLogger {

    private static final String TAG = "GGLogger";

    public static void log_exception(Class<?> source, Exception e) {
        // A null message falls back to toString, which still names the exception class.
        Log.e(source.getName(), e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }

    public static void log_i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log_d(String msg) {
        Log.d(TAG, msg);
    }

    public static void log_e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
