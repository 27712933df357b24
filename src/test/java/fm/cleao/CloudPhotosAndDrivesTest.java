package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import fm.cleao.activities.ScreenshotsActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.fragments.DialogDeleteBookmarkFragment;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.DownloadService;
import fm.cleao.services.PasteService;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.IFile;
import fm.cleao.storage.OneDriveFile;
import fm.cleao.utils.Prefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * OneDrive, Amazon Cloud Drive and Facebook files through the main screen: opening a cloud file,
 * pasting a local file into the cloud, copying a photo out of it, and removing the account.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPhotosAndDrivesTest {

    @Rule
    public CloudAccounts clouds = new CloudAccounts();

    /** Taps the listed item with the name. */
    private void tap(String name) throws Exception {
        for (int i = 0; i < clouds.screen.list().getCount(); i++) {
            Object item = clouds.screen.list().getItemAtPosition(i);
            if (item instanceof IFile && name.equals(((IFile) item).getName())) {
                clouds.screen.list().performItemClick(null, i, i);
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the file in the account's top folder and returns what views its downloaded copy. */
    private Intent open(int service, String name) throws Exception {
        clouds.add(service);
        clouds.screen.openBookmark("user");
        tap(name);
        MainScreen.runService(DownloadService.class);
        return shadowOf(clouds.screen.activity).getNextStartedActivity();
    }

    private void assertViews(Intent view, String content) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = clouds.screen.activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals(content, IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void opensAOneDriveFile() throws Exception {
        assertViews(open(CloudAccounts.ONEDRIVE, "notes.txt"), "hello");
    }

    @Test
    public void opensAnAmazonFile() throws Exception {
        assertViews(open(CloudAccounts.AMAZON, "notes.txt"), "hello");
    }

    /** Copies a local file, opens the account's top folder and pastes it there with the floating button. */
    private void pasteALocalFile(int service) throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "local");
        FileUtils.writeStringToFile(new File(local, "new.txt"), "new", StandardCharsets.UTF_8);
        clouds.screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, local.getAbsolutePath()));
        clouds.screen.waitForList();
        FileActions.act(clouds.screen, R.id.menu_copy, "new.txt");
        clouds.add(service);
        clouds.screen.openBookmark("user");
        clouds.screen.activity.findViewById(R.id.fab).performClick();
        MainScreen.runService(PasteService.class);
        clouds.screen.waitForList();
    }

    @Test
    public void pastesALocalFileIntoOneDrive() throws Exception {
        pasteALocalFile(CloudAccounts.ONEDRIVE);
        assertEquals("new", FileUtils.readFileToString(new File(clouds.getRoot(), "onedrive/user/new.txt"), StandardCharsets.UTF_8));
        assertEquals(4, clouds.listed());
    }

    @Test
    public void pastesALocalFileIntoAmazon() throws Exception {
        pasteALocalFile(CloudAccounts.AMAZON);
        assertEquals("new", FileUtils.readFileToString(new File(clouds.getRoot(), "amazon/user/new.txt"), StandardCharsets.UTF_8));
        assertEquals(4, clouds.listed());
    }

    @Test
    public void listsAOneDriveBookmarkAfterARestart() throws Exception {
        // An earlier run signed in and bookmarked the drive; this run holds no client yet.
        CleanApp.oneDriveConfig().getAuthenticator().login(null);
        Bookmark.addBookmark(OneDriveFile.buildUri("user", OneDriveFile.ONE_ID).toString(), "user", clouds.screen.activity, true);
        BookmarksFragment.requestUpdate(clouds.screen.activity);
        clouds.screen.openBookmark("user");
        assertEquals(3, clouds.listed());
    }

    /** Long-presses the account's bookmark in the drawer and confirms the delete dialog. */
    private void removeTheAccount(int service) throws Exception {
        clouds.add(service);
        clouds.screen.openBookmark("user");
        ListView drawer = (ListView) clouds.screen.activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("user".equals(((Bookmark) drawer.getItemAtPosition(i)).getName())) {
                drawer.getOnItemLongClickListener().onItemLongClick(drawer, null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) clouds.screen.activity.getSupportFragmentManager()
                .findFragmentByTag(DialogDeleteBookmarkFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                for (int i = 0; i < drawer.getCount(); i++) {
                    if ("user".equals(((Bookmark) drawer.getItemAtPosition(i)).getName())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void removesTheOneDriveAccount() throws Exception {
        removeTheAccount(CloudAccounts.ONEDRIVE);
        assertFalse(clouds.screen.activity.isInPath("onedrive"));
        assertTrue(FileUtils.readFileToString(new File(clouds.getRoot(), "onedrive/.tokens"), StandardCharsets.UTF_8).split("\n").length < 3);
    }

    @Test
    public void removesTheAmazonAccount() throws Exception {
        removeTheAccount(CloudAccounts.AMAZON);
        assertFalse(clouds.screen.activity.getSharedPreferences(AmazonFile.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getBoolean(AmazonFile.KEY_AUTHENTICATED, true));
    }

    /** Opens the Facebook account's album Holidays and returns its one photo as listed. */
    private IFile openTheAlbum() throws Exception {
        clouds.add(CloudAccounts.FACEBOOK);
        clouds.screen.openBookmark("user");
        tap("Holidays");
        clouds.screen.waitForList();
        return (IFile) clouds.screen.list().getItemAtPosition(clouds.screen.list().getHeaderViewsCount());
    }

    @Test
    public void listsAFacebookAlbumsPhotos() throws Exception {
        IFile photo = openTheAlbum();
        assertEquals(1, clouds.listed());
        assertTrue(photo.isFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensAFacebookPhoto() throws Exception {
        String photo = openTheAlbum().getName();
        tap(photo);
        Intent view = shadowOf(clouds.screen.activity).getNextStartedActivity();
        final ScreenshotsActivity viewer = Robolectric.buildActivity(ScreenshotsActivity.class, view).setup().get();
        assertEquals(photo, viewer.getTitle().toString());
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getDrawable() != null;
            }
        });
    }

    @Test
    public void copiesAFacebookPhotoToALocalFolder() throws Exception {
        String photo = openTheAlbum().getName();
        FileActions.act(clouds.screen, R.id.menu_copy, photo);
        File local = new File(Environment.getExternalStorageDirectory(), "local");
        assertTrue(local.mkdirs());
        clouds.screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, local.getAbsolutePath()));
        clouds.screen.waitForList();
        clouds.screen.activity.findViewById(R.id.fab).performClick();
        MainScreen.runService(PasteService.class);
        assertTrue(FileUtils.contentEquals(new File(clouds.getRoot(), "facebook/user/Holidays/beach.jpg"), new File(local, photo)));
    }
}
