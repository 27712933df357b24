/*
 * Stand-in for the carrier-billing SDK's DeviceUtils (the SDK is not served): reads the phone
 * number, mobile network, user id and connection state from the platform.
 */
package mp.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import mp.lib.model.NetworkInfo2;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getMsisdn(Context context) {
        try {
            return telephony(context).getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static NetworkInfo2 getNetworkInfo(Context context) {
        String operator = telephony(context).getNetworkOperator();
        if (operator == null || operator.length() < 4) {
            return new NetworkInfo2(null, null);
        }
        return new NetworkInfo2(operator.substring(0, 3), operator.substring(3));
    }

    public static String getUserId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
