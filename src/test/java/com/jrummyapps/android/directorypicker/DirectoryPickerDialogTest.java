/*
 * Before each test, builds a "home" folder in the app's files dir holding folders b (with b/inner)
 * and a plus file.txt. It then starts a PickerHostActivity and shows the picker on home. The tests
 * work the sheet through the host and read its listing, working directory and results. They cover
 * moving into and out of folders and making folders. They also check which listing wins when two
 * finish out of order, the thumbnail source after the host is recreated, and the chosen folder's
 * delivery.
 */
package com.jrummyapps.android.directorypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.files.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerDialogTest {

    private File home;
    private PickerHostActivity host;

    @Before
    public void setUp() throws Exception {
        home = new File(RuntimeEnvironment.getApplication().getFilesDir(), "home");
        // b is made before a, so the expected "a", "b" order shows a listing by name rather than
        // by creation order.
        new File(home, "b/inner").mkdirs();
        new File(home, "a").mkdirs();
        new File(home, "file.txt").createNewFile();
        host = PickerHostActivity.start();
        host.show(home);
    }

    @Test
    public void listsSubfoldersGoesIntoOneAndBackUp() {
        // file.txt is absent: only folders are listed, after the ".." entry.
        assertEquals(Arrays.asList("..", "a", "b"), host.names());
        host.open("b");
        assertEquals(new File(home, "b").getPath(), host.sheet().workingDirectory.getPath());
        assertEquals(Arrays.asList("..", "inner"), host.names());
        host.open("..");
        assertEquals(home.getPath(), host.sheet().workingDirectory.getPath());
        assertEquals(Arrays.asList("..", "a", "b"), host.names());
    }

    @Test
    public void makesANamedFolderAndRefusesAnEmptyName() {
        // A name of only spaces is expected to make no folder and leave both the working directory
        // and the listing as they were.
        host.newFolder("  ");
        assertEquals(home.getPath(), host.sheet().workingDirectory.getPath());
        assertEquals(Arrays.asList("..", "a", "b"), host.names());
        host.newFolder("c");
        assertTrue(new File(home, "c").isDirectory());
        assertEquals(new File(home, "c").getPath(), host.sheet().workingDirectory.getPath());
    }

    @Test
    public void theLastFolderTappedIsShownAndChosenWhicheverListingEndsFirst() {
        List<Runnable> listings = new ArrayList<>();
        // AsyncTask work is collected into the list instead of run, so the test picks the order in
        // which the listings finish.
        ShadowPausedAsyncTask.overrideExecutor(listings::add);
        for (String name : new String[]{"b", "a"}) {
            // Both taps happen on the unchanged home listing before any task runs, so listings[0]
            // is b's task and listings[1] is a's.
            int position = host.names().indexOf(name);
            host.sheet().gridView.performItemClick(null, position, position);
        }
        // a's listing ends first, b's after it
        listings.get(1).run();
        listings.get(0).run();
        // Runs the results' main-thread work that the finished tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(".."), host.names());
        host.select();
        assertEquals(new File(home, "a").getPath(), host.selected.getPath());
    }

    /** A host that gives the picker its thumbnails. */
    public static class ThumbnailHost extends PickerHostActivity implements FileThumbnailFactory {
        @Override
        public Drawable getThumbnail(FileProxy file) {
            return null;
        }
    }

    @Test
    public void aRecreatedHostGivesTheThumbnailsInsteadOfTheOldOne() {
        ActivityController<ThumbnailHost> controller = Robolectric.buildActivity(ThumbnailHost.class).setup();
        controller.get().show(home);
        // After recreation the sheet is expected to point at the new activity, which is what
        // controller.get() now returns.
        controller.recreate();
        assertSame(controller.get(), controller.get().sheet().thumbnailFactory);
    }

    @Test
    public void handsTheChosenFolderToTheListenerAndTheBus() {
        host.open("a");
        host.select();
        LocalFile chosen = host.selected;
        assertEquals(new File(home, "a").getPath(), chosen.getPath());
        assertEquals(chosen, host.event.directory);
        // No id was given when showing the picker, so the posted event carries the default id.
        assertEquals(DirectoryPickerDialog.DEFAULT_EVENT_ID, host.event.id);
        // Passes when the dialog fragment is gone or its dialog is no longer showing.
        assertFalse(host.dialog() != null && host.dialog().getDialog().isShowing());
    }
}
