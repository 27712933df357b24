package fm.cleao.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lazily created shared formatters; SimpleDateFormat is not thread safe and the lazy init is
 * unsynchronized, so use them from one thread.
 */
public class FastDateFormat {
    private static SimpleDateFormat instance;
    private static SimpleDateFormat instanceFacebook;

    private FastDateFormat(){
    }

    /**
     * Shared SimpleDateFormat instance for the RFC 822 style format.
     */
    public static SimpleDateFormat getInstance() {
        // Wed, 02 Oct 2002 15:00:00 +0200
        if (instance == null){
            // Locale.US keeps day and month names in English whatever the device locale.
            instance = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        }
        return instance;
    }

    /**
     * Shared SimpleDateFormat instance for the ISO 8601 style format.
     */
    public static SimpleDateFormat getInstanceFacebook() {
        if (instanceFacebook == null) {
            // ZZZZZ writes the offset with a colon, for example +02:00.
            instanceFacebook = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        }
        return instanceFacebook;
    }
}
