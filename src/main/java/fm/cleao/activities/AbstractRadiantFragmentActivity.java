package fm.cleao.activities;

import android.os.Bundle;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.radiant.activity.RadiantAppCompatActivity;

import fm.cleao.fragments.DialogGrantUSBPermission;

/**
 * The app's activities: themed by Radiant, with the app's analytics events and the USB drive
 * permission prompt.
 */
public abstract class AbstractRadiantFragmentActivity extends RadiantAppCompatActivity {

    /**
     * Logs an event named by its category, with the action as its parameter (null for none).
     */
    public void trackEvent(String category, String action) {
        Bundle params = new Bundle();
        params.putString("action", action);
        Analytics.log(category, params);
    }

    public void trackSearch(String query) {
        Bundle params = new Bundle();
        params.putString("search_term", query);
        Analytics.log("search", params);
    }

    /**
     * Asks the user to pick the USB drive's tree for the path, whose listing had no permission;
     * the pick comes back to onActivityResult with request code 10090.
     */
    public void askPermissionUSB(String path) {
        DialogGrantUSBPermission.show(getSupportFragmentManager());
    }
}
