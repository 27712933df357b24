/*
 * Checks the theme settings page. The primary colour preference starts with Radiant's current
 * colour, and a colour accepted by its change listener becomes Radiant's primary colour. The
 * application_theme row starts RadiantThemesActivity. Choosing the second entry there finishes
 * that activity and switches Radiant to the dark theme with a dark action bar.
 */
package com.jrummyapps.android.preferences.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPreference;
import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.theming.RadiantThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The theme settings: a picked colour becomes the theme's, and the theme row opens the list of
 * themes, where a pick stores all three colours.
 */
@RunWith(RobolectricTestRunner.class)
public class RadiantPreferenceFragmentTest {

    /**
     * Returns null rather than throwing, so the test can assert with assertNotNull that the tab
     * exists.
     */
    private static RadiantPreferenceFragment settingsTab(MainPreferenceActivity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof RadiantPreferenceFragment) {
                return (RadiantPreferenceFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void pickedColourAndPickedThemeBecomeTheTheme() {
        MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        RadiantPreferenceFragment fragment = settingsTab(activity);
        assertNotNull(fragment);

        // the pickers open on the theme's colours
        ColorPreference primary = (ColorPreference) fragment.findPreference("primary_color");
        // The stored primary_color value, read with 0 as its fallback, must equal Radiant's
        // current colour.
        assertEquals(Radiant.getInstance().primaryColor(),
                fragment.getPreferenceManager().getSharedPreferences().getInt("primary_color", 0));

        // what the colour picker does with a pick
        assertTrue(primary.getOnPreferenceChangeListener().onPreferenceChange(primary, 0xFF4CAF50));
        // 0xFF4CAF50 is an opaque ARGB colour; the listener must store it in Radiant as well as
        // return true.
        assertEquals(0xFF4CAF50, Radiant.getInstance().primaryColor());

        // the theme row opens the themes screen
        Preference themeRow = fragment.findPreference("application_theme");
        assertTrue(themeRow.getOnPreferenceClickListener().onPreferenceClick(themeRow));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadiantThemesActivity.class.getName(), started.getComponent().getClassName());

        RadiantThemesActivity themes = Robolectric.buildActivity(RadiantThemesActivity.class, started).setup().get();
        // The themes screen's ListView is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) themes.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is expected to hold the dark theme entry.
        assertEquals(activity.getString(R.string.radiant_theme_dark),
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);
        // Idling lets the work posted by the click handler run before the test checks that the
        // activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(themes.isFinishing());
        Radiant radiant = Radiant.getInstance();
        assertTrue(radiant.isDark());
        assertFalse(radiant.isLightActionBar());
        // Radiant_Dark is the action bar theme expected for the dark choice, in line with
        // isLightActionBar being false.
        assertEquals(R.style.Radiant_Dark, radiant.getActionBarTheme());
    }
}
