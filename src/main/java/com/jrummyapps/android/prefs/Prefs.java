package com.jrummyapps.android.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jrummyapps.android.app.App;

/**
 * The app's default shared preferences.
 */
public final class Prefs {

    private final SharedPreferences preferences;

    private Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static Prefs getInstance() {
        // A new wrapper on every call, backed by the platform's default preferences for the app
        // context.
        return new Prefs(PreferenceManager.getDefaultSharedPreferences(App.getContext()));
    }

    /**
     * Adds one to the stored count under key (0 when unset) and returns the new count.
     */
    public int increment(String key) {
        // Unset counts as 0, so the first call stores and returns 1; apply() updates the in-memory
        // value at once, and the disk write follows later.
        int count = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, count).apply();
        return count;
    }
}
