/*
 * Drives the settings screen the way the main screen's menu opens it, and checks that its
 * preferences act on the rest of the app. The hidden-files switch and the theme act on the main
 * list, the search-history entry acts on the suggestion provider, and the cache entries act on the
 * external cache folder, both when cleared and when trimmed at start. openSettings must run first,
 * because it stores the launched main activity in main, which shows and every wait condition read.
 * Background work is awaited by polling conditions through MainActivityTest.waitFor, not by idling
 * a looper.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.SearchRecentSuggestions;
import android.widget.ListView;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.MainActivity;
import fm.cleao.MainActivityTest;
import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.providers.SuggestionProvider;
import fm.cleao.services.ClearCacheService;
import fm.cleao.storage.IFile;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * One application instance serves the whole test: resources, the content resolver and the
     * cache folder all come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until openSettings has run; shows and the polling conditions dereference it.
     */
    private MainActivity main;

    /**
     * The settings screen as the main screen's menu opens it.
     */
    private PreferenceFragment openSettings() {
        // Built from the launcher intent, so the main screen starts the way a user launch starts
        // it.
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The menu item only records the intent it starts; the next line takes that intent from
        // the shadow, so the settings activity built is the one the menu asked for.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The preferences live in a platform PreferenceFragment placed in the content view, which
        // is why the fragment is looked up by that id.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Calls the preference's click listener directly instead of performing a click, so only that
     * listener runs; a key whose preference has no click listener throws a NullPointerException
     * here.
     */
    private static void click(PreferenceFragment settings, int key) {
        Preference preference = settings.findPreference(settings.getString(key));
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /**
     * Reads the current tab's list and stops before the footer rows, so every row it visits must
     * be an IFile or the cast fails.
     */
    private boolean shows(String name) {
        ListView list = (ListView) main.getCurrentFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            if (((IFile) list.getItemAtPosition(i)).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hiddenFilesAndTheThemeChangeTheMainScreen() throws Exception {
        // A dot file at the storage root, which is the folder the main screen lists when it
        // starts.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), ".hidden"), "h", StandardCharsets.UTF_8);
        PreferenceFragment settings = openSettings();
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Zero is View.VISIBLE, so this waits until the loading layout is hidden, which
                // means the first listing has been shown.
                return main.getCurrentFragment().getView().findViewById(R.id.layoutLoading).getVisibility() != 0;
            }
        });
        // Before the switch is turned on, the dot file must not be listed.
        assertFalse(shows(".hidden"));

        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.settings_show_hidden_key))).setChecked(true);
        // The listing reloads in the background after the switch changes, so the test polls
        // instead of asserting at once.
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(".hidden");
            }
        });

        ListPreference theme = (ListPreference) settings.findPreference(settings.getString(R.string.settings_theme_key));
        // Only the change listener is invoked and the preference's value is not set, so the check
        // is on the listener's effect alone: the theme's background colour must become
        // background_dark.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark");
        assertEquals(app.getResources().getColor(R.color.background_dark), Radiant.getInstance(app).backgroundColor());
    }

    @Test
    public void clearsTheSearchHistory() throws Exception {
        // The provider's rows are read through its authority with the suggestions path.
        final Uri suggestions = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/suggestions");
        // Saving a recent query writes in the background, so the row count is polled until it
        // reaches one.
        new SearchRecentSuggestions(app, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery("music", null);
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor cursor = app.getContentResolver().query(suggestions, null, null, null, null);
                return cursor.getCount() == 1;
            }
        });
        click(openSettings(), R.string.settings_clear_search_history_key);
        // No wait follows the click: the history must already be empty when the listener returns.
        assertEquals(0, app.getContentResolver().query(suggestions, null, null, null, null).getCount());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        final File cache = app.getExternalCacheDir();
        FileUtils.writeStringToFile(new File(cache, "thumb.png"), "t", StandardCharsets.UTF_8);
        // A file inside a subfolder checks that clearing reaches below the top level.
        FileUtils.writeStringToFile(new File(cache, "drive/a.pdf"), "a", StandardCharsets.UTF_8);
        click(openSettings(), R.string.settings_cache_clear_key);
        // The click only starts the service, so the test takes the intent that was sent and runs
        // the service itself with flags 0 and start id 1.
        Robolectric.buildService(ClearCacheService.class, MainScreen.startedService(ClearCacheService.class)).create().startCommand(0, 1);
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new File(cache, "thumb.png").exists() && !new File(cache, "drive/a.pdf").exists();
            }
        });
        // Clearing empties the folder but must leave the folder itself in place.
        assertTrue(cache.exists());
    }

    @Test
    public void theStartTrimsTheCacheToTheSizeSet() throws Exception {
        ((ListPreference) openSettings().findPreference(app.getString(R.string.settings_cache_size_key))).setValue("50");
        // Two files of 30 MiB each make 60 MiB against the 50 set, so removing one file brings the
        // total to 30 MiB, under the limit.
        File old = new File(app.getExternalCacheDir(), "old.bin");
        File recent = new File(app.getExternalCacheDir(), "recent.bin");
        for (File file : new File[] {old, recent}) {
            RandomAccessFile sized = new RandomAccessFile(file, "rw");
            // setLength gives each file its size without writing any data.
            sized.setLength(30L * 1024 * 1024);
            sized.close();
        }
        // The older file is one minute older; the test expects it to be the one removed and the
        // newer one kept.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 60000));
        new MainScreen();
        // The assertions follow with no polling, so the trim must be complete when runService
        // returns.
        MainScreen.runService(ClearCacheService.class);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
