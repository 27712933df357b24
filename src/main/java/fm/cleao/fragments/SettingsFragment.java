/*
 * Builds the settings screen from settings_all and lets Prefs wire the preferences, with this
 * fragment as the click listener. A change listener on the theme list maps the chosen entry's
 * position to a background colour, stores it in the host activity's Radiant, and recreates the
 * activity so the colour applies. Clicks on the clear-history key wipe the stored search
 * suggestions. Clicks on the clear-cache key start ClearCacheService with a delete-all flag.
 */
package fm.cleao.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.services.ClearCacheService;
import fm.cleao.utils.Prefs;

@SuppressLint("NewApi")
public class SettingsFragment extends PreferenceFragment implements OnPreferenceClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_all);
		Prefs.configurePrefs(getActivity(), getPreferenceManager(), this);

		// The listener is attached only if the theme key exists in the preference XML, since
		// findPreference returns null otherwise.
		final ListPreference changeThemePref = (ListPreference) findPreference((getString(R.string.settings_theme_key)));
		if (changeThemePref != null) {
			changeThemePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Index 0 sets a white background and index 1 a dark one; any other index
                    // keeps the current colour, but the activity is still recreated.
                    int changeIndex = changeThemePref.findIndexOfValue(newValue.toString());
                    if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                        AbstractRadiantFragmentActivity activity = (AbstractRadiantFragmentActivity) getActivity();
                        switch (changeIndex) {
                            case 0:
                                Radiant.setBackgroundColor(activity.getRadiant(), getResources().getColor(R.color.white));
                                break;
                            case 1:
                                Radiant.setBackgroundColor(activity.getRadiant(), getResources().getColor(R.color.background_dark));
                                break;
                            default:break;
                        }
                        // Recreating the activity redraws every screen with the new background
                        // colour.
                        getActivity().recreate();
                    }
                    // Returning true lets the new theme value be saved.
                    return true;
                }
            });
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
        // Keys are compared against the string resources, so they must match the keys in the
        // preference XML.
        if (preference.getKey().equals(getResources().getString(R.string.settings_clear_search_history_key))) {
            // delete the search suggestions
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    "fm.cleao.providers.SuggestionProvider", 1);
            // The authority and mode passed here must match the suggestion provider that records
            // the queries, or the wrong history is cleared.
            suggestions.clearHistory();
            Toast.makeText(getActivity(), R.string.message_search_history_cleared, Toast.LENGTH_SHORT).show();
        } else if (preference.getKey().equals(getResources().getString(R.string.settings_cache_clear_key))) {
            // delete the cache
            Intent clearCacheService = new Intent(getActivity(), ClearCacheService.class);
            // Asks the service to delete the whole cache; the toast appears at once, before the
            // service has finished.
            clearCacheService.putExtra("fm.cleao.services.ClearCacheService.EXTRA_DELETE_ALL", true);
            getActivity().startService(clearCacheService);
            Toast.makeText(getActivity(), R.string.message_cache_cleared, Toast.LENGTH_SHORT).show();
        }
		// Returning false leaves the click unconsumed, so default preference handling still runs.
		return false;
	}
}
