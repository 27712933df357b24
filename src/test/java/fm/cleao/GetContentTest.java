/*
 * Checks that MainActivity answers another app's ACTION_GET_CONTENT request for any openable type.
 * A tapped file must finish the activity with RESULT_OK, its name and a content URI whose stream
 * gives back the file's text. A URI made by FileManagerProvider must give no real file path. The
 * pick runs once plainly and once with a purchase flag set, on an .mp3.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import fm.cleao.providers.FileManagerProvider;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.storage.LocalFile;
import fm.cleao.utils.Prefs;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GetContentTest {

    @Test
    public void anotherAppGetsTheTappedFile() throws Exception {
        pick("song.txt");
    }

    @Test
    public void withTheMusicUpgradeAnotherAppGetsTheTappedSong() throws Exception {
        // The purchase is recorded in Prefs under this product id before the pick, so the same
        // flow runs with the upgrade on.
        Prefs.setPurchased("android.clean.fm.flatmusicplayerupgrade", RuntimeEnvironment.getApplication());
        pick("song.mp3");
    }

    /** Another app asks for a file, and the file with the name, tapped, is handed back to it. */
    private static void pick(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), name), "la la", StandardCharsets.UTF_8);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = app.getPackageManager().resolveActivity(pick, 0);
        assertEquals(MainActivity.class.getName(), picker.activityInfo.name);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                pick.setClassName(app, picker.activityInfo.name)).setup().get();
        assertTrue(activity.isGetFile());
        MainActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is ready once the loading layout is no longer visible.
                return activity.getCurrentFragment().getView().findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
        ListView list = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        int position = 0;
        // Each item up to the named file is cast to IFile.
        while (!((IFile) list.getItemAtPosition(position)).getName().equals(name)) {
            position++;
        }
        list.performItemClick(null, position, position);

        // A tap in pick mode ends the activity instead of opening the file.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(name, result.getStringExtra(Intent.EXTRA_TITLE));
        // The content comes back through the resolver from the returned URI, as the calling app
        // would read it.
        InputStream in = app.getContentResolver().openInputStream(result.getData());
        assertEquals("la la", IOUtils.toString(in, StandardCharsets.UTF_8));
        in.close();
    }

    @Test
    public void aSharedFilesUriHasNoRealPath() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
        FileUtils.writeStringToFile(file, "a", StandardCharsets.UTF_8);
        // A URI the provider makes for a local file has no path to resolve, so getRealPathFromURI
        // returns null.
        assertNull(FileTools.getRealPathFromURI(RuntimeEnvironment.getApplication(),
                FileManagerProvider.getUriForFile(new LocalFile(file.getAbsolutePath()))));
    }
}
