package com.jrummyapps.android.preferences;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.ListView;

import com.jrummyapps.android.Idle;

import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the library's example and tests: starts the preference screen and taps the rows of its tabs
 * the way a user does.
 */
public final class PreferenceTabs {

    private PreferenceTabs() {
    }

    public static MainPreferenceActivity start() {
        // setup runs the activity through resume, so the pager's fragments are attached when it
        // returns.
        return Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
    }

    /** The tab's fragment, as the pager added it. */
    public static <T extends PreferenceFragment> T tab(Activity activity, Class<T> cls) {
        // Looks the tab up by class, not by page, so it is found whichever page is showing. The
        // first match wins.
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
        // A PreferenceFragment shows its rows in the list with id android.R.id.list.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity, because the adapter's items are the Preference objects
            // themselves.
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is enough here; position and id are both i.
                list.performItemClick(null, i, i);
                // Runs what the click posted, such as a dialog or a started activity, before
                // returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps the colour preference's row and picks the first swatch unlike {@code unlike}. */
    public static int pickColour(PreferenceFragment fragment, String key, int unlike) {
        click(fragment, key);
        // The colour picker opens as a dialog, and its swatches are the GridView inside it.
        GridView swatches = Idle.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // Takes the second swatch when the first already equals unlike, so the pick changes the
        // value; this assumes the two differ.
        int position = (Integer) swatches.getAdapter().getItem(0) == unlike ? 1 : 0;
        swatches.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the colour actually picked, for the caller to compare against.
        return (Integer) swatches.getAdapter().getItem(position);
    }
}
