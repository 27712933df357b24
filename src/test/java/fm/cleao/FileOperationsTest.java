/*
 * Drives file operations through the MainScreen helper under Robolectric, then checks both the
 * files on disk and the names the list shows afterwards. Each test starts from the state
 * makeFolders builds: src holding a.txt ("aaa") and b.txt ("bb"), an empty dst, and the screen
 * opened on src. Copy and cut go through FileActions.act, and pasting goes through the screen or
 * the floating button. Dialogs are answered by clicking their buttons, with collisionButton for
 * the name-collision dialog. Where a test starts a service through the interface, it runs that
 * service with MainScreen.runService before it checks the disk or the snackbar.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import fm.cleao.fragments.DialogCreatingFolderFragment;
import fm.cleao.fragments.DialogFileCollisionFragment;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.FolderService;
import fm.cleao.services.PasteService;
import fm.cleao.storage.IFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The file operations as the main screen starts them: the selection's menu, the floating button,
 * the dialogs and the services, and the list shown again after each.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    /**
     * Both folders lie under Robolectric's external storage; src gets its two files in makeFolders
     * and dst is created empty.
     */
    private File src;
    private File dst;
    private MainScreen screen;

    @Before
    public void makeFolders() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        src = new File(storage, "src");
        dst = new File(storage, "dst");
        // mkdirs must return true, so dst has to be new for each test, and a leftover folder would
        // fail the setup.
        assertTrue(dst.mkdirs());
        // writeStringToFile creates the missing parent folder, which is why src needs no mkdirs of
        // its own.
        FileUtils.writeStringToFile(new File(src, "a.txt"), "aaa", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "b.txt"), "bb", StandardCharsets.UTF_8);
        // The screen lists src as it is now, so tests that add files to src afterwards open it
        // again to see them.
        screen = new MainScreen();
        screen.open(src.getAbsolutePath());
    }

    @Test
    public void copiesAndPastesIntoAnotherFolder() throws Exception {
        // The copy only fills the paste list; nothing is written until the paste in dst.
        FileActions.act(screen, R.id.menu_copy, "a.txt", "b.txt");
        screen.open(dst.getAbsolutePath());
        screen.paste();
        assertEquals("aaa", FileUtils.readFileToString(new File(dst, "a.txt"), StandardCharsets.UTF_8));
        assertEquals("bb", FileUtils.readFileToString(new File(dst, "b.txt"), StandardCharsets.UTF_8));
        assertTrue(new File(src, "a.txt").exists());
        // After the paste, dst's list shows the two pasted names.
        assertEquals(2, screen.names().size());
    }

    @Test
    public void cutsAndPastesIntoAnotherFolder() throws Exception {
        // The folder is made after setup, so src is opened again before its list can show it.
        assertTrue(new File(src, "in").mkdir());
        screen.open(src.getAbsolutePath());
        FileActions.act(screen, R.id.menu_cut, "a.txt", "b.txt");
        // tap opens src/in in a new tab, so the paste lands in that folder.
        tap("in");
        screen.paste();
        assertFalse(new File(src, "a.txt").exists());
        assertFalse(new File(src, "b.txt").exists());
        assertEquals("aaa", read(new File(src, "in/a.txt")));
        // The list shown now belongs to in: both moved files.
        assertEquals(Arrays.asList("a.txt", "b.txt"), screen.names());
        // Once a cut has been pasted, the app's paste list is empty, unlike after a copy.
        assertTrue(((CleanApp) RuntimeEnvironment.getApplication()).getSelectedForPaste().isEmpty());
        ((ViewGroup) screen.activity.findViewById(R.id.tabs)).getChildAt(0).performClick();
        screen.waitForList();
        // Clicking the first tab goes back to src, which now holds only the folder.
        assertEquals(Arrays.asList("in"), screen.names());
    }

    @Test
    public void pastingOverSameNamesAsksToReplaceOrKeepBoth() throws Exception {
        // Only a.txt and b.txt collide in dst; the folder pics, copied with them, does not.
        FileUtils.writeStringToFile(new File(dst, "a.txt"), "old a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dst, "b.txt"), "old b", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "pics/p.txt"), "p", StandardCharsets.UTF_8);
        screen.open(src.getAbsolutePath());
        FileActions.act(screen, R.id.menu_copy, "a.txt", "b.txt", "pics");
        screen.open(dst.getAbsolutePath());
        // With a paste list filled, the floating button pastes into the folder shown.
        screen.activity.findViewById(R.id.fab).performClick();
        // Each name is asked about in its own dialog, and the test doesn't assume the order; each
        // answer records the name it was given. Neutral replaces the file in dst, positive keeps
        // both.
        String replaced = collisionButton(screen, DialogInterface.BUTTON_NEUTRAL);
        String kept = collisionButton(screen, DialogInterface.BUTTON_POSITIVE);
        // The disk is checked only after PasteService has run here.
        MainScreen.runService(PasteService.class);
        screen.waitForList();
        assertEquals(read(new File(src, replaced + ".txt")), read(new File(dst, replaced + ".txt")));
        assertEquals("old " + kept, read(new File(dst, kept + ".txt")));
        // Keeping both gives the pasted copy " 2" before the extension: b.txt beside the old one
        // becomes "b 2.txt".
        assertEquals(read(new File(src, kept + ".txt")), read(new File(dst, kept + " 2.txt")));
        assertEquals("p", read(new File(dst, "pics/p.txt")));
        // Four names: a.txt, b.txt, the kept copy with " 2", and pics.
        assertEquals(4, screen.names().size());
    }

    @Test
    public void aCollisionCanceledPastesNothing() throws Exception {
        FileUtils.writeStringToFile(new File(dst, "a.txt"), "old a", StandardCharsets.UTF_8);
        FileActions.act(screen, R.id.menu_copy, "a.txt");
        screen.open(dst.getAbsolutePath());
        screen.activity.findViewById(R.id.fab).performClick();
        collisionButton(screen, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the only collision starts no PasteService at all, so dst keeps its one old
        // file.
        assertNull(MainScreen.startedService(PasteService.class));
        assertEquals("old a", read(new File(dst, "a.txt")));
        assertEquals(1, dst.list().length);
    }

    /** Waits for the collision dialog, takes its button and says which name it asked about. */
    static String collisionButton(final MainScreen screen, int button) throws Exception {
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment can exist before its dialog shows, so the wait checks the fragment,
                // its dialog and isShowing in turn.
                DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager()
                        .findFragmentByTag(DialogFileCollisionFragment.TAG);
                return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
            }
        });
        Dialog dialog = ((DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(DialogFileCollisionFragment.TAG)).getDialog();
        // The question is read before the click, which dismisses the dialog.
        String asked = ((TextView) dialog.findViewById(R.id.file_collision_textview)).getText().toString();
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper lets the work the click posted run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        // The question text begins with the file's name; anything but a.txt counts as b, which is
        // enough for the two files these tests copy.
        return asked.startsWith("a.txt") ? "a" : "b";
    }

    @Test
    public void afterAPasteTheMenuEmptiesThePasteListAndTheButtonMakesAFolderAgain() throws Exception {
        FileActions.act(screen, R.id.menu_copy, "a.txt");
        screen.open(dst.getAbsolutePath());
        screen.paste();
        // A copy that was pasted leaves a.txt in the paste list, so the menu offers to clear it.
        RoboMenu menu = new RoboMenu(screen.activity);
        screen.activity.onCreateOptionsMenu(menu);
        screen.activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_clear_paste).isVisible());
        screen.activity.onOptionsItemSelected(menu.findItem(R.id.menu_clear_paste));
        // The menu is prepared again so the item's visibility reflects the cleared list.
        screen.activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_clear_paste).isVisible());
        // With the paste list empty, the floating button makes a folder again, in dst, the folder
        // shown.
        screen.newFolder("new");
        MainScreen.runService(FolderService.class);
        assertTrue(new File(dst, "new").isDirectory());
    }

    @Test
    public void deletesOneFileSeveralFilesAndAFolder() throws Exception {
        FileUtils.writeStringToFile(new File(src, "c.txt"), "c", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "in/d.txt"), "d", StandardCharsets.UTF_8);
        screen.open(src.getAbsolutePath());
        screen.delete("c.txt");
        // Folders are listed first: in, then the files.
        assertEquals(Arrays.asList("in", "a.txt", "b.txt"), screen.names());
        screen.delete("a.txt", "b.txt");
        assertEquals(Arrays.asList("in"), screen.names());
        screen.delete("in");
        assertEquals(0, src.list().length);
        assertEquals(0, screen.names().size());
    }

    @Test
    public void makesANewFolderAndRefusesAnEmptyOrTakenName() throws Exception {
        // A name of one space counts as empty and starts no FolderService.
        screen.newFolder(" ");
        assertNull(MainScreen.startedService(FolderService.class));
        screen.newFolder("new");
        MainScreen.runService(FolderService.class);
        screen.waitForList();
        assertTrue(new File(src, "new").isDirectory());
        assertTrue(screen.names().contains("new"));
        // a.txt is already a file: the service reports failure in the snackbar and leaves the file
        // as it was.
        screen.newFolder("a.txt");
        MainScreen.runService(FolderService.class);
        assertEquals(screen.activity.getString(R.string.message_cannot_create_folder),
                ((TextView) screen.activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(new File(src, "a.txt").isFile());
    }

    /** Keeps the operation's progress notification as the service shows it. */
    public static class ProgressNotification {
        /**
         * The posted notification under the new-folder id, read each time an update event reaches
         * this subscriber.
         */
        public Notification shown;

        /**
         * This EventBus calls a method by its name onEvent, on the thread that posts the event.
         */
        public void onEvent(FolderService.EventUpdate event) {
            shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.notifications_new_folder);
        }
    }

    /** Makes the folder through the floating button, sends the service's dialog to the background and runs it. */
    private void newFolderInTheBackground(String name) throws Exception {
        screen.newFolder(name);
        // The positive button of the creating-folder dialog sends the operation to the background;
        // after the idle the fragment must be gone.
        DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(DialogCreatingFolderFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag(DialogCreatingFolderFragment.TAG));
        // The service is run, then destroyed as the system would end it; the callers then check
        // the notifications it left.
        MainScreen.runService(FolderService.class).onDestroy();
    }

    @Test
    public void inTheBackgroundTheServiceNotifiesAndItsProgressReopensTheDialog() throws Exception {
        ProgressNotification progress = new ProgressNotification();
        // Priority -1 is below the default of 0, so this subscriber gets each update after the
        // default subscribers.
        EventBus.getDefault().register(progress, -1);
        try {
            newFolderInTheBackground("new");
        } finally {
            // Unregistering in finally keeps it off the shared default bus even when the creation
            // fails.
            EventBus.getDefault().unregister(progress);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only one notification remains, titled with the created folder's name.
        assertEquals(1, shown.size());
        assertEquals(screen.activity.getString(R.string.message_folder_created_ok, "new"),
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Feeding the progress notification's saved intent back as a new intent brings the
        // creating-folder dialog back.
        screen.activity.onNewIntent(shadowOf(progress.shown.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.activity.getSupportFragmentManager().findFragmentByTag(DialogCreatingFolderFragment.TAG));
    }

    @Test
    public void eachNewFolderNotificationOpensItsOwnFolder() throws Exception {
        // "one" is made in src, the folder shown at the start; "two" is made after dst is opened.
        newFolderInTheBackground("one");
        screen.open(dst.getAbsolutePath());
        newFolderInTheBackground("two");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> opened = new HashMap<>();
        // Titles differ by folder name, so each notification keeps its own entry, mapped to the
        // EXTRA_PATH its content intent carries.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            opened.put(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                    shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
        }
        assertEquals(src.getAbsolutePath(), opened.get(screen.activity.getString(R.string.message_folder_created_ok, "one")));
        assertEquals(dst.getAbsolutePath(), opened.get(screen.activity.getString(R.string.message_folder_created_ok, "two")));
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** Taps the listed folder with the name, which opens in a tab after the one shown. */
    private void tap(String name) throws Exception {
        // Only IFile items are compared by name; anything else in the list is skipped.
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && name.equals(((IFile) item).getName())) {
                screen.list().performItemClick(null, i, i);
                break;
            }
        }
        // If no folder has the name, nothing is clicked but the wait still runs.
        screen.waitForList();
    }
}
