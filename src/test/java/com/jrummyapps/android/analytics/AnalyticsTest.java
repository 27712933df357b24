/*
 * Registers a lambda logger that records each event as a string, sends events by the plain call,
 * the builder and a preference screen start, then removes the logger in a finally block so a
 * failed assert cannot leave it registered for later tests.
 */
package com.jrummyapps.android.analytics;

import static org.junit.Assert.assertEquals;

import com.jrummyapps.android.preferences.PreferenceTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheRegisteredLoggerUntilItIsRemoved() {
        List<String> events = new ArrayList<>();
        // Values are null for a plain log, giving just the name; otherwise the "count" int is
        // appended, so the builder call records "second 2".
        Analytics.EventLogger logger = (event, values) ->
                events.add(values == null ? event : event + " " + values.getInt("count"));
        Analytics.add(logger);
        try {
            Analytics.log("first");
            Analytics.newEvent("second").put("count", 2).log();
            // Opening the main preferences is expected to log "opened_main_preferences".
            PreferenceTabs.start();
        } finally {
            Analytics.remove(logger);
        }
        // Logged after removal, so "after" must not appear in the list.
        Analytics.log("after");
        assertEquals(Arrays.asList("first", "second 2", "opened_main_preferences"), events);
    }
}
