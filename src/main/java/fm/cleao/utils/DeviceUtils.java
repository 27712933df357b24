/*
 * Computes one identifier per process from ANDROID_ID, or from a random UUID when that value is
 * unusable, hashes it with MD5 to hex, and caches it in a static field.
 */
package fm.cleao.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {
    private static String deviceId = null;
    private static final Object DEVICE_ID_LOCK = new Object();

    private DeviceUtils(){
        throw new AssertionError("no instances");
    }

    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            synchronized (DEVICE_ID_LOCK) {
                // Checked again inside the lock so that two threads arriving together compute the
                // id only once.
                if (deviceId == null) {
                    String base = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // fall back to a random id when the android id is missing or the known shared one
                    if (TextUtils.isEmpty(base) || base.equalsIgnoreCase("9774d56d682e549c")) {
                        // A random fallback is new in each process, so the id then changes after
                        // every restart.
                        base = UUID.randomUUID().toString();
                    }

                    // getBytes uses the platform default charset.
                    byte[] bytes = base.getBytes();

                    deviceId = Strings.digestToHex(Strings.getChecksum(bytes, "MD5"));
                }
            }
        }

        return deviceId;
    }
}
