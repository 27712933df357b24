/*
 * Checks the order the comparator from AppsComparatorFactory gives installed apps as the stored
 * preferences change. Each test makes ApplicationInfo objects backed by real temporary APK files
 * of chosen byte sizes, sorts them with that comparator and compares the resulting labels. The
 * default order is by name ascending. Only the apps' own sort keys change it; the file list's sort
 * keys do not.
 */
package fm.cleao.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import fm.cleao.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The installed-apps sort as the settings screen sets it, read through Prefs. */
@RunWith(RobolectricTestRunner.class)
public class AppsComparatorFactoryTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the fake APK
     * files never outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes apkSize zero bytes to label.apk, so the file at sourceDir is exactly apkSize bytes
     * long for a size sort. The label goes in nonLocalizedLabel, which sorted reads back.
     */
    private ApplicationInfo app(String label, int apkSize) throws Exception {
        File apk = folder.newFile(label + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[apkSize]);
        out.close();
        ApplicationInfo info = new ApplicationInfo();
        info.nonLocalizedLabel = label;
        info.sourceDir = apk.getAbsolutePath();
        return info;
    }

    /**
     * The comparator is fetched again on every call, so preferences committed between two
     * assertions take effect in the next sort.
     */
    private List<String> sorted(ApplicationInfo... apps) {
        List<ApplicationInfo> list = new ArrayList<>(Arrays.asList(apps));
        Collections.sort(list, AppsComparatorFactory.getAppsComparator(context));
        List<String> labels = new ArrayList<>();
        for (ApplicationInfo info : list) {
            labels.add(info.nonLocalizedLabel.toString());
        }
        return labels;
    }

    @Test
    public void unsetAndScreenDefaultsBothSortByNameAscending() throws Exception {
        // The sizes are chosen so that size order (Alpha 10, gamma 20, beta 30) differs from name
        // order, and the input order b, c, a matches neither.
        ApplicationInfo b = app("beta", 30), a = app("Alpha", 10), c = app("gamma", 20);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), sorted(b, c, a));

        // readAgain is true, so the settings XML's defaults are written even if they were loaded
        // before; the apps must still come out by name.
        PreferenceManager.setDefaultValues(context, R.xml.settings_all, true);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), sorted(b, c, a));
    }

    @Test
    public void appsSortSettingsOrderTheAppsAndTheFileSortSettingsDoNot() throws Exception {
        ApplicationInfo small = app("beta", 10), big = app("alpha", 30), mid = app("gamma", 20);
        // The file list's sort settings leave the apps by name.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_sort_by_key), "1")
                .putBoolean(context.getString(R.string.settings_sort_ascending_key), false)
                .commit();
        // commit() writes synchronously, so these values are already stored when the comparator is
        // fetched. The result is still plain name order.
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), sorted(small, big, mid));

        // What the screen's "Sort apps by: Size" and the ascending box store.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_apps_sort_by_key), "1")
                .putBoolean(context.getString(R.string.settings_apps_sort_ascending_key), false)
                .commit();
        // Descending size: alpha 30, gamma 20, beta 10.
        assertEquals(Arrays.asList("alpha", "gamma", "beta"), sorted(small, big, mid));
    }
}
