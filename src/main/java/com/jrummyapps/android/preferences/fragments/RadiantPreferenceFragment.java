/*
 * Loads the theme settings screen from an XML resource that subclasses can swap, and seeds its
 * colour pickers with the current Radiant colours. It also adds darker shades of the primary
 * colour to the background presets. Any colour or navigation-bar change is written to Radiant, and
 * the activity is then recreated after 200 ms so the new theme takes effect. The navigation-bar
 * toggle stays active only on KitKat or later with a navigation bar and a dark primary colour.
 * Otherwise it is disabled or removed. onPreferenceChange casts the host to BaseRadiantActivity.
 */
package com.jrummyapps.android.preferences.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.support.annotation.XmlRes;
import android.support.v4.graphics.ColorUtils;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.colorpicker.ColorPreference;
import com.jrummyapps.android.radiant.Radiant;
import com.jrummyapps.android.radiant.activity.BaseRadiantActivity;
import com.jrummyapps.android.radiant.tinting.SystemBarTint;
import com.jrummyapps.android.template.R;
import com.jrummyapps.android.theming.RadiantThemesActivity;

/**
 * A reusable preference fragment that manages Radiant's settings
 * and general user interface settings like app theme.
 */
public class RadiantPreferenceFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private Preference prefAppTheme;
    private ColorPreference prefPrimaryColor;
    private ColorPreference prefAccentColor;
    private ColorPreference prefBackgroundColor;
    /**
     * This toggle is the one entry whose listener is attached conditionally, depending on the
     * device and the primary colour.
     */
    private TwoStatePreference prefColorNavBarToggle;


    /**
     * Appends five darker shades of the primary colour after the picker's existing presets. A very
     * dark primary colour, with luminance 0.1 or less, leaves the presets unchanged.
     */
    private void setBackgroundPresetColors(Radiant radiant) {
        if (ColorUtils.calculateLuminance(radiant.primaryColor()) > 0.1) {
            int[] presets = prefBackgroundColor.getPresets();
            // The original presets are copied to the front, so the new shades occupy indices
            // presets.length to presets.length + 4.
            int[] newPresets = new int[presets.length + 5];
            int index = presets.length;
            System.arraycopy(presets, 0, newPresets, 0, presets.length);
            float darker = 0.3f;
            // The darkening amount steps 0.3, 0.25, 0.2, 0.15 and down toward 0.1, one shade per
            // slot.
            while (darker >= 0.1f) {
                newPresets[index] = Radiant.darker(radiant.primaryColor(), darker);
                darker -= 0.05f;
                index++;
            }
            prefBackgroundColor.setPresets(newPresets);
        }
    }

    /**
     * Subclasses may return another resource, but it must still declare the keys and preference
     * types that onCreate casts to.
     */
    @XmlRes
    protected int getPreferenceXmlResId() {
        return R.xml.prefs_radiant;
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferenceXmlResId());

        prefAppTheme = findPreference("application_theme");
        // These casts throw ClassCastException if the XML declares a different preference type for
        // the key.
        prefPrimaryColor = (ColorPreference) findPreference("primary_color");
        prefAccentColor = (ColorPreference) findPreference("accent_color");
        prefBackgroundColor = (ColorPreference) findPreference("background_color");
        prefColorNavBarToggle = (TwoStatePreference) findPreference("color_navigation_bar");

        Radiant radiant = Radiant.getInstance(getActivity());

        // Add some more preset colors comprised of various
        // darker shades of the primary color
        setBackgroundPresetColors(radiant);

        // Storing the current theme colours makes each picker open on the colour in use. Change
        // listeners are attached only after this seeding.
        prefPrimaryColor.saveValue(radiant.primaryColor());
        prefAccentColor.saveValue(radiant.accentColor());
        prefBackgroundColor.saveValue(radiant.backgroundColor());

        prefPrimaryColor.setOnPreferenceChangeListener(this);
        prefAccentColor.setOnPreferenceChangeListener(this);
        prefBackgroundColor.setOnPreferenceChangeListener(this);
        prefAppTheme.setOnPreferenceClickListener(this);

        SystemBarTint.SysBarConfig sysBarConfig = new SystemBarTint(getActivity()).getSysBarConfig();
        // A coloured navigation bar needs KitKat or later and a device that actually has a
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && sysBarConfig.hasNavigtionBar()) {
            // With a primary colour that fails the 0.75 darkness test, the toggle stays visible
            // but disabled, and no change listener is attached.
            if (Radiant.isDarkColor(radiant.primaryColor(), 0.75)) {
                prefColorNavBarToggle.setOnPreferenceChangeListener(this);
            } else {
                prefColorNavBarToggle.setEnabled(false);
            }
        } else {
            // Without a navigation bar, the toggle is disabled and also removed from the
            // "appearance" category when that category exists.
            prefColorNavBarToggle.setEnabled(false);
            PreferenceCategory category = (PreferenceCategory) findPreference("appearance");
            if (category != null) {
                category.removePreference(prefColorNavBarToggle);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The host activity must be a BaseRadiantActivity, since its Radiant instance receives
        // every edit below.
        BaseRadiantActivity activity = (BaseRadiantActivity) getActivity();
        Radiant radiant = activity.getRadiant();
        if (preference == prefColorNavBarToggle) {
            Analytics.log("preference_color_navigation_bar");
            // The toggle delivers its new state as a Boolean, which is unboxed here.
            radiant.edit().shouldColorNavigationBar((boolean) newValue).apply();
        } else if (preference == prefPrimaryColor) {
            Analytics.log("preference_primary_color");
            Radiant.setPrimaryColor(radiant, (int) newValue);
        } else if (preference == prefAccentColor) {
            Analytics.log("preference_accent_color");
            Radiant.setAccentColor(radiant, (int) newValue);
        } else if (preference == prefBackgroundColor) {
            Analytics.log("preference_background_color");
            Radiant.setBackgroundColor(radiant, (int) newValue);
        } else {
            // Unmatched preferences return false, which rejects the change and skips the activity
            // recreation.
            return false;
        }
        // very lightly delay recreating the activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached within the delay.
                if (getActivity() != null) {
                    // Recreating the activity rebuilds it with the newly stored Radiant colours.
                    getActivity().recreate();
                }
            }
        }, 200);
        // Returning true lets the preference store the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The theme entry opens the theme picker activity rather than changing a value here.
        if (preference == prefAppTheme) {
            startActivity(new Intent(getActivity(), RadiantThemesActivity.class));
            return true;
        } else {
            return false;
        }
    }
}
