package com.jrummyapps.android.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;

import org.robolectric.Robolectric;

/**
 * For the library's example and tests: starts the preference screen and taps the rows of its tabs
 * the way a user does.
 */
public final class PreferenceTabs {

    private PreferenceTabs() {
    }

    public static MainPreferenceActivity start() {
        return Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
    }

    /** The tab's fragment, as the pager added it. */
    public static <T extends PreferenceFragment> T tab(Activity activity, Class<T> cls) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " tab");
    }

    /** Taps the preference's row in the fragment's list. */
    public static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }
}
