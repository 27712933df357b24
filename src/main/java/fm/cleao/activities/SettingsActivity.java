/*
 * Shows SettingsFragment and, while this screen exists, posts MainActivity.EventRefresh on
 * EventBus on every change to the default shared preferences.
 */
package fm.cleao.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.fragments.SettingsFragment;

/**
 * The settings screen (SettingsFragment). A changed setting (hidden files, sort order, ...) has the
 * main screen list its folder again.
 */
public class SettingsActivity extends AbstractRadiantFragmentActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack two.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commit();
        }
        // The activity is its own listener, so it stays reachable even though SharedPreferences
        // holds listeners weakly.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The key is not checked, so any change, even one with no effect on the list, triggers a
        // full refresh.
        EventBus.getDefault().post(new MainActivity.EventRefresh());
    }
}
