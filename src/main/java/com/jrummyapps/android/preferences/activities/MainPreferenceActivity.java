/*
 * Hosts three tabs, settings, about and help, each with its own title, icon, fragment, primary
 * colour and accent colour. The host class asks for these by tab index, and every method here uses
 * the same order. The settings tab takes its colours from the current Radiant theme, while about
 * and help use fixed colour resources. An analytics event is logged when the screen is first
 * opened but not when it is rebuilt from saved state.
 */
package com.jrummyapps.android.preferences.activities;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.activity.RadiantTabActivity;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.preferences.fragments.AboutPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.HelpPreferenceFragment;
import com.jrummyapps.android.preferences.fragments.RadiantPreferenceFragment;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.template.R;

public class MainPreferenceActivity extends RadiantTabActivity {

    /**
     * Tab order is 0 settings, 1 about, 2 help; the colour switches follow the same positions and
     * getFragment matches these ids, so a reorder must touch all of them.
     */
    private static final int[] TITLES = {R.string.settings, R.string.about, R.string.help};

    private static final int[] ICONS = {R.drawable.ic_settings_white_24dp, R.drawable.ic_information_white_24dp,
            R.drawable.ic_help_circle_white_24dp};

    @Override
    protected int getAccentColor(int index) {
        switch (index) {
            case 0:
                Radiant radiant = getRadiant();
                // When the theme's accent equals its primary colour, white is used so the accent
                // still differs from the primary colour of the settings tab.
                return radiant.primaryColor() == radiant.accentColor() ? Color.WHITE : radiant.accentColor();
            case 1:
                return ContextCompat.getColor(this, R.color.about_accent_color);
            case 2:
                return ContextCompat.getColor(this, R.color.help_accent_color);
            default:
                // Only indexes 0 to 2 exist; any other index throws.
                throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    protected Fragment getFragment(int index) {
        // The fragment is chosen by the tab's title id rather than its position, so it follows the
        // entries in TITLES.
        int id = getStringId(index);
        if (id == R.string.settings) {
            return new RadiantPreferenceFragment();
        } else if (id == R.string.about) {
            return new AboutPreferenceFragment();
        } else if (id == R.string.help) {
            return new HelpPreferenceFragment();
        } else {
            throw new RuntimeException("Unknown id");
        }
    }

    @Override
    protected int[] getIcons() {
        return ICONS;
    }

    @Override
    protected int getPrimaryColor(int index) {
        switch (index) {
            case 0:
                return getRadiant().primaryColor();
            case 1:
                return ContextCompat.getColor(this, R.color.about_primary_color);
            case 2:
                return ContextCompat.getColor(this, R.color.help_primary_color);
            default:
                throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    protected int[] getTitles() {
        return TITLES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start rather than a recreation, so the event is logged once
        // per opening.
        if (savedInstanceState == null) {
            Analytics.log("opened_main_preferences");
        }
    }
}
