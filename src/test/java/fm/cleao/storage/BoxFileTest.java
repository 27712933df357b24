/*
 * Drives BoxFile against a BoxServer that serves a folder under the app's cache directory, and
 * checks each result by reading that folder on disk. Before every test, startServer seeds the
 * account with a Photos folder and two text files and sets the box.login system property to the
 * account's address. addAccount then signs in through the main screen and returns the root path
 * that the tests list. Tests also edit the folder directly to act as another client, so the server
 * must be running before any sign-in and is stopped after each test.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import fm.cleao.CleanApp;
import fm.cleao.MainActivity;
import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.adapters.Bookmark;

import loopback.BoxServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BoxFileTest {

    private CleanApp app;
    private BoxServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        // The cast holds only while the application under test is a CleanApp.
        app = (CleanApp) RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "box-server");
        server = new BoxServer(folder);
        server.start();
        // Set before any sign-in and never cleared by stopServer, so the property stays set for
        // later tests in the same JVM.
        System.setProperty("box.login", "ann@example.com");
        File root = server.accountFolder("ann@example.com");
        // mkdirs returns false when Photos already exists, so a folder left over in the cache
        // directory fails the setup here.
        assertTrue(new File(root, "Photos").mkdirs());
        FileUtils.writeStringToFile(new File(root, "a.txt"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "b.txt"), "bb", StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the account in through the main screen and returns its root's path. */
    private String addAccount() throws Exception {
        new MainScreen().activity.startAddingBoxDriveAccount();
        // The wait ends only once the count is exactly one, so an extra Box bookmark keeps this
        // condition false.
        MainScreen.waitFor(() -> Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).size() == 1);
        return Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).get(0).getPath();
    }

    /**
     * Lists root from the server on every call, so the result reflects the folder as it is now.
     * Returns null when no entry has the name, and the cast throws if the entry is not a BoxFile.
     */
    private BoxFile file(String root, String name) throws Exception {
        for (IFile f : IFile.getFile(root).getFiles(app)) {
            if (f.getName().equals(name)) return (BoxFile) f;
        }
        return null;
    }

    @Test
    public void aFailedSignInShowsTheError() throws Exception {
        MainActivity activity = new MainScreen().activity;
        // Stopping the server first makes the sign-in fail; the test expects the generic error
        // toast and no Box bookmark.
        server.stop();
        activity.startAddingBoxDriveAccount();
        MainScreen.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).isEmpty());
    }

    @Test
    public void uploadsCopiesMakesRenamesAndDeletes() throws Exception {
        String root = addAccount();
        File account = server.accountFolder("ann@example.com");
        BoxFile photos = file(root, "Photos");

        // The stream supplies the bytes and the fourth argument names the new file, so the upload
        // lands at Photos/c.txt.
        IFile uploaded = photos.uploadFile(app, new ByteArrayInputStream("ccc".getBytes(StandardCharsets.UTF_8)),
                IFile.getFile(app.getCacheDir().getAbsolutePath()), "c.txt", null);
        assertEquals("ccc", FileUtils.readFileToString(new File(account, "Photos/c.txt"), StandardCharsets.UTF_8));
        // The parent is compared by path on the returned object without an update, so the upload
        // must already report Photos as its parent.
        assertEquals(photos.getAbsolutePath(), uploaded.getParent(app));
        // a file of the same account is copied on the server
        photos.uploadFile(app, null, file(root, "a.txt"), "a copy.txt", null);
        assertEquals("a", FileUtils.readFileToString(new File(account, "Photos/a copy.txt"), StandardCharsets.UTF_8));

        IFile made = IFile.getFile(root).mkdir("New", app);
        assertTrue(new File(account, "New").isDirectory());
        // renameTo is called on the object mkdir returned, with no update in between.
        assertTrue(made.renameTo(app, "Renamed"));
        assertTrue(new File(account, "Renamed").isDirectory());
        // A new name differing only in case is expected to be refused with false, leaving b.txt as
        // it was.
        assertFalse(file(root, "b.txt").renameTo(app, "B.TXT"));

        assertTrue(file(root, "a.txt").delete(app));
        // Deleting Photos also takes c.txt and a copy.txt with it, which is why b.txt is the only
        // entry left on disk.
        assertTrue(file(root, "Photos").delete(app));
        assertTrue(file(root, "Renamed").delete(app));
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(account.list()));
    }

    @Test
    public void aFileGoneBeforeItsDetailsAreReadLeavesTheOthersListed() throws Exception {
        String root = addAccount();
        MainScreen screen = new MainScreen();
        // With AsyncTasks routed to a paused executor, background work runs only on runAll, so the
        // test can change the server between listing and detail loading.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The intent opens the account root; idling the main looper queues the listing task, and
        // runAll runs it.
        screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, root));
        shadowOf(Looper.getMainLooper()).idle();
        tasks.runAll();
        // listed, not yet shown: another client deletes a.txt before its details are read
        FileUtils.forceDelete(new File(server.accountFolder("ann@example.com"), "a.txt"));
        // This round runs the detail tasks queued after the listing, and the final idle delivers
        // their results to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // a.txt is still expected under its listed name, so a failed detail read drops neither
        // that entry nor those after it.
        assertEquals(Arrays.asList("Photos", "a.txt", "b.txt"), screen.names());
    }
}
