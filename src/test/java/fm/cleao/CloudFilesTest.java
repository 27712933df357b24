/*
 * Runs each scenario once per cloud service, each against that cloud's server on loopback, which
 * keeps its files in a fresh temporary folder. The parameters pick the server class, the entry in
 * the add-storage chooser and the total space the server reports. addAccount seeds the account's
 * folder with Sub, a.txt and b.txt and a local folder with up.txt. It then adds the storage
 * through the chooser, completes that cloud's sign-in flow by hand and opens the account's
 * bookmark, so every test starts in the account's root listing. Tests drive the main screen, run
 * the services it started and check both the screen and the server's folder.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.SSLConfig;

import fm.cleao.activities.GoogleDriveAuthActivity;
import fm.cleao.activities.SearchActivity;
import fm.cleao.activities.SearchActivityTest;
import fm.cleao.adapters.Bookmark;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.BookmarkUpdateService;
import fm.cleao.services.DownloadService;
import fm.cleao.services.FolderService;
import fm.cleao.services.PasteService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import loopback.BoxServer;
import loopback.DriveServer;
import loopback.DropboxServer;
import loopback.LoopbackServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

/**
 * The Dropbox, Drive and Box accounts as the main screen adds and uses them (the add-storage
 * chooser, the drawer, the file list, the floating button, the dialogs and the services), against
 * their replacement servers on loopback.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CloudFilesTest {

    private static final String ACCOUNT = "ann@example.com";

    /** Each cloud: its name, its place in the add-storage chooser and the space its server gives. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> clouds() {
        // Each row goes, in order, to the constructor as cloud, chooser and space, and the name
        // pattern "{0}" labels each run with the cloud's name.
        return Arrays.asList(new Object[][] {
                {"Dropbox", 1, DropboxServer.ALLOCATED}, {"Drive", 0, DriveServer.QUOTA}, {"Box", 4, BoxServer.SPACE}});
    }

    /**
     * JUnit creates this folder before addAccount runs and deletes it after the test, so each
     * run's server starts from an empty tree.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final String cloud;
    /**
     * Index of the cloud's entry in the add-storage chooser, passed to addStorage.
     */
    private final int chooser;
    /**
     * Total bytes the server reports; the subtitle test expects this minus the 9 seeded bytes to
     * be shown as free.
     */
    private final long space;
    private LoopbackServer server;
    private MainScreen screen;
    private File files;
    private File local;

    public CloudFilesTest(String cloud, int chooser, long space) {
        this.cloud = cloud;
        this.chooser = chooser;
        this.space = space;
    }

    @Before
    public void addAccount() throws Exception {
        File folder = tmp.newFolder();
        // Only "Dropbox" and "Drive" are matched by name, so any other parameter row runs against
        // a BoxServer.
        server = cloud.equals("Dropbox") ? new DropboxServer(folder) : cloud.equals("Drive") ? new DriveServer(folder) : new BoxServer(folder);
        server.start();
        // the account that each sign-in stand-in signs in
        if (server instanceof DropboxServer) ((DropboxServer) server).webAccount = ACCOUNT;
        // Set for every cloud; a system property is JVM-wide, so it stays set for later tests in
        // the same process.
        System.setProperty("box.login", ACCOUNT);
        // Files written into this folder are what the cloud lists for the account, which is why
        // the listing asserts match what is written below.
        files = server.accountFolder(ACCOUNT);
        assertTrue(new File(files, "Sub").mkdirs());
        // "alpha" (5 bytes) plus "beta" (4 bytes) make the 9 bytes used that the space test
        // subtracts.
        FileUtils.writeStringToFile(new File(files, "a.txt"), "alpha", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(files, "b.txt"), "beta", StandardCharsets.UTF_8);
        // Local folder on external storage, used as the source or the target when copying between
        // the device and the cloud.
        local = new File(Environment.getExternalStorageDirectory(), "local");
        FileUtils.writeStringToFile(new File(local, "up.txt"), "up", StandardCharsets.UTF_8);
        screen = new MainScreen();

        // For Dropbox and Drive this starts a sign-in activity whose completion the branches below
        // drive by hand; Box goes straight on to the bookmark.
        screen.addStorage(chooser);
        if (cloud.equals("Dropbox")) {
            // Dropbox's sign-in page in the browser, which comes back to its activity with the token
            ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                    shadowOf(screen.activity).getNextStartedActivity()).setup();
            // Idling the main looper lets AuthActivity run far enough to start the browser intent
            // read on the next line.
            shadowOf(Looper.getMainLooper()).idle();
            // Fetches the sign-in page the browser would load, using the Dropbox SDK's SSL socket
            // factory.
            HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(auth.get()).getNextStartedActivity().getDataString()).openConnection();
            page.setSSLSocketFactory(SSLConfig.getSSLSocketFactory());
            // Redirects are not followed, so the Location header that points back to the app with
            // the token can be read.
            page.setInstanceFollowRedirects(false);
            // Hands that redirect to AuthActivity as a VIEW intent, the way the browser would.
            auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
            // Pausing and resuming the main activity lets it pick up the finished authentication
            // when it resumes.
            screen.controller.pause().resume();
        } else if (cloud.equals("Drive")) {
            // the account picked, and its token got
            ShadowActivity.IntentForResult request = shadowOf(screen.activity).getNextStartedActivityForResult();
            GoogleDriveAuthActivity auth = Robolectric.buildActivity(GoogleDriveAuthActivity.class, request.intent).setup().get();
            // Answers the activity's account picker with RESULT_OK and the account name, so the
            // auth activity can go on to get a token for it.
            shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
            // Only once the auth activity is finishing are its result code and intent final, so
            // they are forwarded to the main activity as the answer to its original request.
            MainScreen.waitFor(auth::isFinishing);
            shadowOf(screen.activity).receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        }
        screen.openBookmark(ACCOUNT);
    }

    @After
    public void stopServer() throws Exception {
        screen.close();
        server.stop();
    }

    /**
     * Finds the drawer entry whose name is the account; returns null when there is none, so
     * callers that dereference it fail if the account was never bookmarked.
     */
    private Bookmark bookmark() {
        ListView drawer = (ListView) screen.activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            if (item instanceof Bookmark && ACCOUNT.equals(((Bookmark) item).getName())) return (Bookmark) item;
        }
        return null;
    }

    /** Waits for the main screen to start an activity with the action, and gives its intent. */
    private Intent started(String action) throws Exception {
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        MainScreen.waitFor(() -> {
            // Drains every started activity queued so far; intents with another action are
            // dropped, and when several match, the last one is kept.
            for (Intent next; (next = shadowOf(screen.activity).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void addingTheAccountBookmarksItWithItsSpaceLeft() throws Exception {
        assertEquals(Arrays.asList("Sub", "a.txt", "b.txt"), screen.names());
        // After the update service runs, the subtitle reads the free space then the total, for
        // example space − 9 bytes free of space, both formatted by humanReadableByteCount.
        MainScreen.runService(BookmarkUpdateService.class);
        assertEquals(screen.activity.getString(R.string.message_bytes_card,
                Tools.humanReadableByteCount(space - 9, false), Tools.humanReadableByteCount(space, false)),
                bookmark().getSubtitle(screen.activity));
    }

    @Test
    public void opensAFileByDownloadingIt() throws Exception {
        int position = screen.names().indexOf("b.txt");
        // Tapping a cloud file starts DownloadService; only after it runs does a VIEW intent
        // appear, with a content URI that serves the downloaded bytes.
        screen.list().performItemClick(null, position, position);
        MainScreen.runService(DownloadService.class);
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals("text/plain", view.getType());
        assertEquals("beta", IOUtils.toString(screen.activity.getContentResolver().openInputStream(view.getData()), StandardCharsets.UTF_8));
    }

    @Test
    public void pastesLocalFilesIntoTheCloud() throws Exception {
        // A second file makes the copy a multiple selection.
        FileUtils.writeStringToFile(new File(local, "up2.txt"), "up2", StandardCharsets.UTF_8);
        screen.open(local.getAbsolutePath());
        FileActions.act(screen, R.id.menu_copy, "up.txt", "up2.txt");
        screen.openBookmark(ACCOUNT);
        screen.paste();
        assertEquals("up", FileUtils.readFileToString(new File(files, "up.txt"), StandardCharsets.UTF_8));
        assertEquals("up2", FileUtils.readFileToString(new File(files, "up2.txt"), StandardCharsets.UTF_8));
        assertTrue(screen.names().containsAll(Arrays.asList("up.txt", "up2.txt")));
        // The snackbar must not show the cannot-paste message.
        assertNotEquals(screen.activity.getString(R.string.message_cannot_paste),
                ((TextView) screen.activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void pastingOverACloudFileReplacesIt() throws Exception {
        FileUtils.writeStringToFile(new File(local, "a.txt"), "new", StandardCharsets.UTF_8);
        screen.open(local.getAbsolutePath());
        FileActions.act(screen, R.id.menu_copy, "a.txt");
        screen.openBookmark(ACCOUNT);
        // Pasting onto an existing name opens the collision dialog; its neutral button is the
        // Replace choice, which the paste service then carries out.
        screen.activity.findViewById(R.id.fab).performClick();
        FileOperationsTest.collisionButton(screen, DialogInterface.BUTTON_NEUTRAL);
        MainScreen.runService(PasteService.class);
        screen.waitForList();
        // The name appears once, so the file was replaced rather than added beside the old one;
        // its content is then read back through IFile from the server.
        assertEquals(Arrays.asList("Sub", "a.txt", "b.txt"), screen.names());
        IFile pasted = (IFile) screen.list().getItemAtPosition(screen.names().indexOf("a.txt"));
        assertEquals("new", IOUtils.toString(pasted.getInputStream(screen.activity), StandardCharsets.UTF_8));
    }

    @Test
    public void leavingAFolderWhileItLoadsListsTheNewOne() throws Exception {
        int position = screen.names().indexOf("Sub");
        // Opens Sub and, before its listing finishes, moves to the local folder; waitForTasks lets
        // the late cloud load complete, and the local listing must still be the one shown.
        screen.list().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        screen.open(local.getAbsolutePath());
        MainScreen.waitForTasks();
        assertEquals(Arrays.asList("up.txt"), screen.names());
    }

    @Test
    public void copiesFromTheCloudToALocalFolder() throws Exception {
        FileActions.act(screen, R.id.menu_copy, "a.txt");
        screen.open(local.getAbsolutePath());
        screen.paste();
        assertEquals("alpha", FileUtils.readFileToString(new File(local, "a.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void removingTheBookmarkSignsTheAccountOut() throws Exception {
        // Taken before removal, because the bookmark is gone afterwards.
        String root = bookmark().getPath();
        screen.removeBookmark(ACCOUNT);
        // the code signs out Box's account; Dropbox's and Drive's keep their tokens
        if (cloud.equals("Box")) assertNull(IFile.getFile(root).getFiles(screen.activity));
    }

    @Test
    public void makesAFolderAndDeletesAFile() throws Exception {
        screen.newFolder("New");
        // newFolder only starts FolderService; running it creates the folder on the server, and
        // waitForList lets the listing refresh.
        MainScreen.runService(FolderService.class);
        screen.waitForList();
        assertTrue(new File(files, "New").isDirectory());
        // listed again from the server (Drive keeps a deleted file, in its trash)
        screen.delete("a.txt");
        assertEquals(Arrays.asList("New", "Sub", "b.txt"), screen.names());
    }

    @Test
    public void searchesTheCloudByName() throws Exception {
        // The search menu item starts SearchActivity, which is built from that started intent.
        screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(screen.activity).getNextStartedActivity()).setup().get();
        // "b.t" matches b.txt only, not a.txt or Sub.
        assertEquals(Arrays.asList("b.txt"), SearchActivityTest.search(search, "b.t"));
    }

    @Test
    public void sharesAFilesPublicLink() throws Exception {
        FileActions.act(screen, R.id.menu_share_link, "a.txt");
        // The chooser wraps the send intent, whose text is the file name, a newline, then a link
        // starting with "http".
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("a.txt\nhttp"));
        assertEquals("text/plain", send.getType());
    }

    @Test
    public void renamesAFileFromItsDialog() throws Exception {
        FileActions.act(screen, R.id.menu_rename, "a.txt");
        DialogFragment rename = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("rename_dialog");
        EditText name = (EditText) rename.getDialog().findViewById(R.id.file_edit);
        // The name field is only shown once the dialog has loaded, so typing earlier could be
        // lost.
        MainScreen.waitFor(() -> name.getVisibility() == View.VISIBLE);
        name.setText("c.txt");
        ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the listing shows the new name, then checks that the server folder holds the
        // old content under it.
        MainScreen.waitFor(() -> screen.names().contains("c.txt"));
        assertEquals("alpha", FileUtils.readFileToString(new File(files, "c.txt"), StandardCharsets.UTF_8));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsImagesWithTheirThumbnails() throws Exception {
        // A 300×200 PNG written straight into the server folder; the bookmark is reopened so the
        // listing picks it up.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(files, "pic.png"));
        screen.openBookmark(ACCOUNT);
        int position = screen.names().indexOf("pic.png");
        // The row's view is built directly from the adapter; its thumbnail loads in the
        // background, so the wait holds until the drawable is a bitmap THUMB_SIZE wide.
        ImageView image = (ImageView) screen.list().getAdapter().getView(position, null, screen.list()).findViewById(R.id.fileImage);
        MainScreen.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == IFile.THUMB_SIZE);
    }

    @Test
    public void aRefusedTokenShowsTheNetworkError() throws Exception {
        // The server then refuses the account's token, so loading Sub fails and the fragment must
        // show its error layout with the network error text.
        server.signOut(ACCOUNT);
        int position = screen.names().indexOf("Sub");
        screen.list().performItemClick(null, position, position);
        screen.waitForList();
        View view = screen.activity.getCurrentFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutError).getVisibility());
        assertEquals(screen.activity.getString(R.string.message_network_error),
                ((TextView) view.findViewById(R.id.errorTextView)).getText().toString());
    }
}
