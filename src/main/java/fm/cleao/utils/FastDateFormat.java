package fm.cleao.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lazily created shared formatters; SimpleDateFormat is not thread safe and the lazy init is
 * unsynchronized, so use them from one thread.
 */
public class FastDateFormat {
    private static SimpleDateFormat me;
    private static SimpleDateFormat meFacebook;

    private FastDateFormat(){
    }

    /**
     * Shared SimpleDateFormat instance for the RFC 822 style format.
     */
    public static SimpleDateFormat getInstance() {
        // Wed, 02 Oct 2002 15:00:00 +0200
        if (me == null){
            // Locale.US keeps day and month names in English whatever the device locale.
            me = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        }
        return me;
    }

    /**
     * Shared SimpleDateFormat instance for the ISO 8601 style format.
     */
    public static SimpleDateFormat getInstanceFacebook() {
        if (meFacebook == null) {
            // ZZZZZ writes the offset with a colon, for example +02:00.
            meFacebook = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        }
        return meFacebook;
    }
}
