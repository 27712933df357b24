/*
 * Stand-in for the carrier-billing SDK's analytics (the SDK is not served): nothing leaves the
 * device; events are written to the log with the properties set so far.
 */
package mp;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mp.lib.Logger;

public final class Analytics2 {

    private static final Map<String, Object> properties = new HashMap<String, Object>();

    private Analytics2() {
    }

    public static synchronized void init(Context context) {
        properties.put("package", context.getPackageName());
    }

    public static synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public static void logEvent(String event) {
        logEvent(event, Collections.<String, String>emptyMap());
    }

    public static synchronized void logEvent(String event, Map<String, String> params) {
        Logger.d("Event " + event + " " + params + " " + properties);
    }

    public static synchronized void flush(Context context) {
        properties.clear();
    }
}
