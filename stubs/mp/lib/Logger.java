/*
 * Stand-in for the carrier-billing SDK's Logger (the SDK is not served): writes to the Android log.
 */
package mp.lib;

import android.util.Log;

public final class Logger {

    private static final String TAG = "mp";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
