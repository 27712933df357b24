/*
 * Checks OneDrive, Amazon Cloud Drive and Facebook accounts supplied by the CloudAccounts rule,
 * which holds the main screen and a root folder where each service's files live under
 * "<cloud>/user". openTheDrive adds an account through the chooser and opens its "user" bookmark.
 * tap clicks a listed item by name and idles the main looper. Shared helpers run the same scenario
 * for OneDrive and Amazon, run the services the app started, and check results in the rule's
 * folders or on the screen. The Facebook tests start from openTheAlbum, which opens the Holidays
 * album.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.amazon.clouddrive.AmazonCloudDriveClient;
import com.onedrive.sdk.extensions.DriveRequestBuilder;

import fm.cleao.activities.ScreenshotsActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.BookmarkUpdateService;
import fm.cleao.services.DownloadService;
import fm.cleao.services.PasteService;
import fm.cleao.storage.AmazonFile;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.storage.OneDriveFile;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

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

    /**
     * The rule provides clouds.screen, getRoot(), add() and listed(), set up again for each test.
     */
    @Rule
    public CloudAccounts clouds = new CloudAccounts();

    /**
     * Not created here; each test that needs it writes into it or creates it.
     */
    private final File local = new File(Environment.getExternalStorageDirectory(), "local");

    /** Taps the listed item with the name. */
    private void tap(String name) {
        // Clicks only the first IFile with that name, skipping other items such as headers; if no
        // item has the name, nothing is clicked.
        MainScreen screen = clouds.screen;
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && name.equals(((IFile) item).getName())) {
                screen.list().performItemClick(null, i, i);
                break;
            }
        }
        // Idling runs the work the click posted, such as opening a folder or starting a service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the account from the chooser and opens its drive from the drawer. */
    private void openTheDrive(int service) throws Exception {
        clouds.add(service);
        // Every service's account is bookmarked under the name "user".
        clouds.screen.openBookmark("user");
    }

    /** Taps notes.txt in the account's drive: its downloaded copy is viewed. */
    private void opensNotes(int service) throws Exception {
        openTheDrive(service);
        tap("notes.txt");
        MainScreen.runService(DownloadService.class);
        // The next started activity must be the VIEW intent, so nothing else may have been started
        // since the tap.
        Intent view = shadowOf(clouds.screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The rule seeds notes.txt with "hello" for each drive.
        try (InputStream in = clouds.screen.activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void opensAOneDriveFile() throws Exception {
        opensNotes(CloudAccounts.ONEDRIVE);
    }

    @Test
    public void opensAnAmazonFile() throws Exception {
        opensNotes(CloudAccounts.AMAZON);
    }

    /** notes.txt downloads while notes.txt.bak, whose path begins with notes.txt's, still does. */
    @Test
    public void downloadsAFileWhileOneWithALongerNameDownloads() throws Exception {
        // A sibling whose path begins with notes.txt's own, written before the drive is opened so
        // it is listed.
        FileUtils.writeStringToFile(new File(clouds.getRoot(), "onedrive/user/notes.txt.bak"), "old", StandardCharsets.UTF_8);
        openTheDrive(CloudAccounts.ONEDRIVE);
        try {
            // The longer name's download is started first and left unfinished, since its service
            // is never run.
            tap("notes.txt.bak");
            tap("notes.txt");
            // The started DownloadService intent must carry notes.txt, showing that it was not
            // taken for the download already under way just because its path is a prefix of that
            // one.
            ArrayList<IFile> files = MainScreen.startedService(DownloadService.class)
                    .getParcelableArrayListExtra("fm.cleao.services.EXTRA_FILES");
            assertEquals("notes.txt", files.get(0).getName());
        } finally {
            // listIdDownload is static and outlives the test, so it is cleared even when an
            // assertion fails.
            FileTools.listIdDownload.clear();
        }
    }

    /** Adds the account: once the drawer's entries are updated, its entry shows the space left. */
    private void showsTheSpaceLeft(int service, String cloud, long quota) throws Exception {
        clouds.add(service);
        MainScreen.runService(BookmarkUpdateService.class);
        // Waits for the drawer's refresh after the service has run, before reading the entry.
        MainScreen.waitForTasks();
        ListView drawer = (ListView) clouds.screen.activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        Bookmark bookmark = (Bookmark) drawer.getItemAtPosition(MainScreen.position(drawer, "user"));
        // Used space is the size of everything under the account's folder; the subtitle must show
        // quota − used free of quota.
        long used = FileUtils.sizeOfDirectory(new File(clouds.getRoot(), cloud + "/user"));
        assertEquals(clouds.screen.activity.getString(R.string.message_bytes_card, Tools.humanReadableByteCount(quota - used, false),
                Tools.humanReadableByteCount(quota, false)), bookmark.getSubtitle(clouds.screen.activity));
    }

    @Test
    public void theOneDriveBookmarkShowsTheSpaceLeft() throws Exception {
        showsTheSpaceLeft(CloudAccounts.ONEDRIVE, "onedrive", DriveRequestBuilder.QUOTA);
    }

    @Test
    public void theAmazonBookmarkShowsTheSpaceLeft() throws Exception {
        showsTheSpaceLeft(CloudAccounts.AMAZON, "amazon", AmazonCloudDriveClient.QUOTA);
    }

    /** Copies a local file and pastes it into the account's drive with the floating button. */
    private void pastesALocalFile(int service, String cloud) throws Exception {
        FileUtils.writeStringToFile(new File(local, "new.txt"), "new", StandardCharsets.UTF_8);
        clouds.screen.open(local.getAbsolutePath());
        FileActions.act(clouds.screen, R.id.menu_copy, "new.txt");
        openTheDrive(service);
        clouds.screen.paste();
        // Checked in the service's own folder under the rule's root, not only in the listing.
        assertEquals("new", FileUtils.readFileToString(new File(clouds.getRoot(), cloud + "/user/new.txt"), StandardCharsets.UTF_8));
        assertTrue(clouds.screen.names().contains("new.txt"));
    }

    /** A local notes.txt pasted over the drive's own with Replace takes its place under its name. */
    private void replacesAFile(int service, String cloud) throws Exception {
        FileUtils.writeStringToFile(new File(local, "notes.txt"), "new", StandardCharsets.UTF_8);
        clouds.screen.open(local.getAbsolutePath());
        FileActions.act(clouds.screen, R.id.menu_copy, "notes.txt");
        openTheDrive(service);
        clouds.screen.activity.findViewById(R.id.fab).performClick();
        // The neutral button of the collision dialog is Replace.
        FileOperationsTest.collisionButton(clouds.screen, DialogInterface.BUTTON_NEUTRAL);
        MainScreen.runService(PasteService.class);
        clouds.screen.waitForList();
        assertEquals("new", FileUtils.readFileToString(new File(clouds.getRoot(), cloud + "/user/notes.txt"), StandardCharsets.UTF_8));
        // Exactly one entry of that name: replaced, not added alongside.
        assertEquals(1, Collections.frequency(clouds.screen.names(), "notes.txt"));
    }

    @Test
    public void replacesAOneDriveFile() throws Exception {
        replacesAFile(CloudAccounts.ONEDRIVE, "onedrive");
    }

    @Test
    public void replacesAnAmazonFile() throws Exception {
        replacesAFile(CloudAccounts.AMAZON, "amazon");
    }

    @Test
    public void pastesALocalFileIntoOneDrive() throws Exception {
        pastesALocalFile(CloudAccounts.ONEDRIVE, "onedrive");
    }

    @Test
    public void pastesALocalFileIntoAmazon() throws Exception {
        pastesALocalFile(CloudAccounts.AMAZON, "amazon");
    }

    @Test
    public void listsAOneDriveBookmarkAfterARestart() throws Exception {
        // An earlier run signed in and bookmarked the drive; this run holds no client yet.
        CleanApp.oneDriveConfig().getAuthenticator().login(null);
        // Bookmarks the drive's root by its OneDrive URI; requestUpdate refreshes the drawer so
        // openBookmark can find the new entry.
        Bookmark.addBookmark(OneDriveFile.buildUri("user", OneDriveFile.FOLDER_ROOT).toString(), "user", clouds.screen.activity, true);
        BookmarksFragment.requestUpdate(clouds.screen.activity);
        clouds.screen.openBookmark("user");
        // Three listed items show the drive's root could be loaded in this state.
        assertEquals(3, clouds.listed());
    }

    @Test
    public void removingTheOneDriveAccountSignsItOut() throws Exception {
        openTheDrive(CloudAccounts.ONEDRIVE);
        clouds.screen.removeBookmark("user");
        // Removing the open account's bookmark must move the screen back to the home path.
        assertTrue(clouds.screen.activity.isInPath(Prefs.getHomePath(clouds.screen.activity)));
        Properties tokens = new Properties();
        // The tokens file in the OneDrive folder must be empty after sign-out.
        try (InputStream in = new FileInputStream(new File(clouds.getRoot(), "onedrive/.tokens"))) {
            tokens.load(in);
        }
        assertEquals(0, tokens.size());
    }

    @Test
    public void removingTheAmazonAccountSignsItOut() throws Exception {
        openTheDrive(CloudAccounts.AMAZON);
        clouds.screen.removeBookmark("user");
        // The default is true, so the check passes only when false has been stored.
        assertFalse(clouds.screen.activity.getSharedPreferences(AmazonFile.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .getBoolean(AmazonFile.KEY_AUTHENTICATED, true));
    }

    /** Opens the Facebook account's album Holidays and returns the first item listed. */
    private IFile openTheAlbum() throws Exception {
        openTheDrive(CloudAccounts.FACEBOOK);
        tap("Holidays");
        clouds.screen.waitForList();
        // Skips the list's header views to get the first real item.
        return (IFile) clouds.screen.list().getItemAtPosition(clouds.screen.list().getHeaderViewsCount());
    }

    @Test
    public void listsAFacebookAlbumsPhotos() throws Exception {
        IFile photo = openTheAlbum();
        // The album holds a single photo.
        assertEquals(1, clouds.listed());
        assertTrue(photo.isFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opensAFacebookPhoto() throws Exception {
        String photo = openTheAlbum().getName();
        tap(photo);
        // Tapping the photo starts ScreenshotsActivity; it is built from that intent, titled with
        // the photo's name, and the wait holds until its first content child has a drawable.
        Intent view = shadowOf(clouds.screen.activity).getNextStartedActivity();
        final ScreenshotsActivity viewer = Robolectric.buildActivity(ScreenshotsActivity.class, view).setup().get();
        assertEquals(photo, viewer.getTitle().toString());
        MainScreen.waitFor(() -> ((ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0))
                .getDrawable() != null);
    }

    @Test
    public void copiesAFacebookPhotoToALocalFolder() throws Exception {
        String photo = openTheAlbum().getName();
        FileActions.act(clouds.screen, R.id.menu_copy, photo);
        // mkdirs returns false when the folder already exists, so this requires it to be absent at
        // this point.
        assertTrue(local.mkdirs());
        clouds.screen.open(local.getAbsolutePath());
        clouds.screen.paste();
        // Byte-for-byte comparison with beach.jpg in the rule's Facebook album folder.
        assertTrue(FileUtils.contentEquals(new File(clouds.getRoot(), "facebook/user/Holidays/beach.jpg"), new File(local, photo)));
    }
}
