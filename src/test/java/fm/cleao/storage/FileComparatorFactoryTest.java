/*
 * Checks the order FileComparatorFactory's comparator gives local files under each sort setting,
 * by sorting a copy of the files and comparing their names. file() writes a zero-filled file of a
 * chosen size into a temporary folder, so order by size can be tested. Settings are written to the
 * default shared preferences before sorting. The last test checks that two objects for the same
 * path are equal and hash alike.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
import java.util.HashSet;
import java.util.List;

/** The file list's order as the settings screen sets it, read through Prefs. */
@RunWith(RobolectricTestRunner.class)
public class FileComparatorFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes size zero bytes, so the file's length is exactly size, e.g. 30 for b.txt below.
     */
    private IFile file(String name, int size) throws Exception {
        File f = folder.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return new LocalFile(f.getAbsolutePath());
    }

    private List<String> sorted(IFile... files) {
        // Sorting a clone leaves the caller's varargs array in its order. The comparator is
        // fetched on each call, so preference writes made just before take effect.
        IFile[] copy = files.clone();
        Arrays.sort(copy, FileComparatorFactory.getFileComparator(context, folder.getRoot().getAbsolutePath()));
        List<String> names = new ArrayList<>();
        for (IFile f : copy) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void unsetAndScreenDefaultsListFoldersFirstThenNamesInNaturalOrder() throws Exception {
        IFile img10 = file("img10.png", 1), img2 = file("img2.png", 3);
        IFile dir = new LocalFile(folder.newFolder("zeta").getAbsolutePath());
        // img2 before img10 shows natural order: digit runs compare by value, 2 < 10, whereas
        // character order would put img10 first because '1' < '2'. The folder zeta still comes
        // first.
        assertEquals(Arrays.asList("zeta", "img2.png", "img10.png"), sorted(img10, dir, img2));

        // With readAgain true, the settings screen's defaults are written into the preferences,
        // and the expected order is unchanged.
        PreferenceManager.setDefaultValues(context, R.xml.settings_all, true);
        assertEquals(Arrays.asList("zeta", "img2.png", "img10.png"), sorted(img10, dir, img2));
    }

    @Test
    public void theScreensSortAndFoldersFirstSettingsOrderTheFiles() throws Exception {
        IFile small = file("a.txt", 1), big = file("b.txt", 30), mid = file("c.txt", 20);
        // "Sort files by: Size", descending.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_sort_by_key), "1")
                .putBoolean(context.getString(R.string.settings_sort_ascending_key), false)
                .commit();
        // Descending by size: b.txt (30 bytes), c.txt (20), a.txt (1).
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), sorted(small, big, mid));

        // By name, with "List folders first" off the folder takes its place among the files.
        IFile dir = new LocalFile(folder.newFolder("bz").getAbsolutePath());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_sort_by_key), "0")
                .putBoolean(context.getString(R.string.settings_sort_ascending_key), true)
                .putBoolean(context.getString(R.string.settings_folders_first_key), false)
                .commit();
        // bz falls between b.txt and c.txt because '.' (46) sorts before 'z' (122) after the
        // common 'b'.
        assertEquals(Arrays.asList("a.txt", "b.txt", "bz", "c.txt"), sorted(small, dir, big, mid));
    }

    @Test
    public void filesWithTheSamePathAreEqualKeys() throws Exception {
        IFile a = file("a.txt", 1);
        // A second object for the same local path must equal the first and be found in a HashSet
        // by it, so equals and hashCode agree.
        IFile same = IFile.getFile(a.getAbsolutePath());
        assertEquals(a, same);
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(same));
    }
}
