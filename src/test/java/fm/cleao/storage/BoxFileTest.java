package fm.cleao.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Priority;

import fm.cleao.CleanApp;
import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.adapters.Bookmark;
import fm.cleao.utils.glide.BoxDriveDataFetcher;

import loopback.BoxServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BoxFileTest {

    private CleanApp app;
    private BoxServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        app = (CleanApp) RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "box-server");
        server = new BoxServer(folder);
        server.start();
        System.setProperty("box.login", "ann@example.com");
        File root = server.accountFolder("ann@example.com");
        assertTrue(new File(root, "Photos").mkdirs());
        FileUtils.writeStringToFile(new File(root, "a.txt"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(root, "b.txt"), "bb", StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static List<String> names(MainActivity activity) {
        ListView list = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((IFile) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private MainActivity open(String path) throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_PATH, path)).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.getCurrentFragment().getView();
                return view != null && view.findViewById(R.id.layoutLoading).getVisibility() != View.VISIBLE;
            }
        });
        return activity;
    }

    /** Signs the account in through the main screen and returns its root's path. */
    private String addAccount(MainActivity activity) throws Exception {
        activity.startAddingBoxDriveAccount();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).size() == 1;
            }
        });
        return Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).get(0).getPath();
    }

    private BoxFile file(String root, String name) throws Exception {
        for (IFile f : IFile.getFile(root).getFiles(app)) {
            if (f.getName().equals(name)) return (BoxFile) f;
        }
        return null;
    }

    @Test
    public void addingAnAccountBookmarksItAndListsItsRoot() throws Exception {
        MainActivity activity = open(app.getCacheDir().getAbsolutePath());
        String root = addAccount(activity);
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(drawer, "ann@example.com") >= 0;
            }
        });
        assertTrue(IFile.getFile(root).isRoot());

        activity = open(root);
        assertEquals(Arrays.asList("Photos", "a.txt", "b.txt"), names(activity));
        assertEquals(2, ((BoxFile) IFile.getFile(root).getFiles(app)[2]).length());
    }

    @Test
    public void aFailedSignInShowsTheError() throws Exception {
        MainActivity activity = open(app.getCacheDir().getAbsolutePath());
        server.stop();
        activity.startAddingBoxDriveAccount();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(app.getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmark.getBoxBookmarks(Bookmark.getCloudBookmarks(app)).isEmpty());
    }

    @Test
    public void aRefusedTokenShowsTheNetworkError() throws Exception {
        String root = addAccount(open(app.getCacheDir().getAbsolutePath()));
        BoxFile.initAccount(app, IFile.getFile(root).getAccount()).setAccessToken("refused");
        View view = open(root).getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutError).getVisibility());
        assertEquals(app.getString(R.string.message_network_error),
                ((TextView) view.findViewById(R.id.errorTextView)).getText().toString());
    }

    @Test
    public void opensAFileByDownloadingIt() throws Exception {
        String root = addAccount(open(app.getCacheDir().getAbsolutePath()));
        InputStream in = file(root, "b.txt").getInputStream(app);
        assertEquals("bb", IOUtils.toString(in, StandardCharsets.UTF_8));
        in.close();
    }

    @Test
    public void uploadsCopiesMakesRenamesAndDeletes() throws Exception {
        String root = addAccount(open(app.getCacheDir().getAbsolutePath()));
        File account = server.accountFolder("ann@example.com");
        BoxFile photos = file(root, "Photos");

        IFile uploaded = photos.uploadFile(app, new ByteArrayInputStream("ccc".getBytes(StandardCharsets.UTF_8)),
                IFile.getFile(app.getCacheDir().getAbsolutePath()), "c.txt", null);
        assertEquals("ccc", FileUtils.readFileToString(new File(account, "Photos/c.txt"), StandardCharsets.UTF_8));
        assertEquals(photos.getAbsolutePath(), uploaded.getParent(app));
        // a file of the same account is copied on the server
        photos.uploadFile(app, null, file(root, "a.txt"), "a copy.txt", null);
        assertEquals("a", FileUtils.readFileToString(new File(account, "Photos/a copy.txt"), StandardCharsets.UTF_8));

        IFile made = IFile.getFile(root).mkdir("New", app);
        assertTrue(new File(account, "New").isDirectory());
        assertTrue(made.renameTo(app, "Renamed"));
        assertTrue(new File(account, "Renamed").isDirectory());
        assertFalse(file(root, "b.txt").renameTo(app, "B.TXT"));

        assertTrue(file(root, "a.txt").delete(app));
        assertTrue(file(root, "Photos").delete(app));
        assertTrue(file(root, "Renamed").delete(app));
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(account.list()));
    }

    @Test
    public void thumbnailsAreReadFromTheFile() throws Exception {
        String root = addAccount(open(app.getCacheDir().getAbsolutePath()));
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        FileUtils.writeByteArrayToFile(new File(server.accountFolder("ann@example.com"), "Photos/p.png"), png.toByteArray());

        BoxFile image = file(file(root, "Photos").getAbsolutePath(), "p.png");
        assertEquals(image.getAbsolutePath(), image.getThumbnailUri());
        BoxDriveDataFetcher fetcher = new BoxDriveDataFetcher(app, image, IFile.THUMB_SIZE, IFile.THUMB_SIZE);
        assertArrayEquals(png.toByteArray(), IOUtils.toByteArray(fetcher.loadData(Priority.NORMAL)));
        fetcher.cleanup();
    }

    @Test
    public void removingTheAccountFromTheDrawerSignsItOut() throws Exception {
        final MainActivity activity = open(app.getCacheDir().getAbsolutePath());
        String root = addAccount(activity);
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(drawer, "ann@example.com") >= 0;
            }
        });
        int position = position(drawer, "ann@example.com");
        drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return position(drawer, "ann@example.com") < 0;
            }
        });
        assertNull(app.getBoxService(IFile.getFile(root).getAccount()));
        assertNull(IFile.getFile(root).getFiles(app));
    }

    private static int position(ListView drawer, String name) {
        for (int i = 0; i < drawer.getCount(); i++) {
            if (name.equals(((Bookmark) drawer.getItemAtPosition(i)).getName())) return i;
        }
        return -1;
    }
}
