/*
 * Checks the file list's selection mode on the main screen: deleting a song while it plays and
 * after it is paused, keeping a checked row checked when the activity is recreated after the
 * listing has changed, and loading an APK's icon into its row. MainScreen launches the app and
 * reads the list. deleteSong drives a long press and the action-mode delete item the way a user
 * would, then resets the action mode so that the next call starts with nothing selected.
 */
package fm.cleao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import fm.cleao.MainActivity;
import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.activities.AudioActivity;
import fm.cleao.storage.IFile;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AbstractFilesListFragmentTest {

    @Test
    public void thePlayingSongCannotBeDeleted() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        FileUtils.writeByteArrayToFile(song, new byte[1024]);
        // Gives the shadow media player a 65000 ms clip for this path, so playing the file can
        // succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        MainScreen screen = new MainScreen();
        // Playing through AudioActivity sets MainActivity.mediaPlayer, which the test pauses
        // later.
        AudioActivity.play(RuntimeEnvironment.getApplication(), IFile.getFile(song.getAbsolutePath()));

        deleteSong(screen);
        // While the song plays, delete fails with a toast and the confirmation dialog is not
        // shown.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_deleted_fail),
                ShadowToast.getTextOfLatestToast());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("delete_files_dialog"));

        // Pausing is enough to let the delete go on to its confirmation dialog.
        MainActivity.mediaPlayer.pause();
        deleteSong(screen);
        assertNotNull(screen.activity.getSupportFragmentManager().findFragmentByTag("delete_files_dialog"));
    }

    private static void deleteSong(MainScreen screen) {
        AbstractFilesListFragment fragment = screen.activity.getCurrentFragment();
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && "song.mp3".equals(((IFile) item).getName())) {
                // The long press both opens the action mode and checks the row; if no row is named
                // song.mp3, nothing is selected.
                screen.list().getOnItemLongClickListener().onItemLongClick(screen.list(), null, i, i);
            }
        }
        // A new ModeFileSelected callback is handed the fragment's current action mode, as the
        // framework would do when the delete item is tapped.
        fragment.new ModeFileSelected().onActionItemClicked(fragment.mActionMode, new RoboMenuItem(R.id.menu_delete));
        // The toast and the dialog transaction are posted, so the main looper is idled before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the selection so that the second call does not start with the song already
        // checked.
        fragment.resetActionMode();
    }

    @Test
    public void theSelectionIsCheckedAgainWhenTheScreenIsRecreated() throws Exception {
        FileUtils.writeByteArrayToFile(new File(Environment.getExternalStorageDirectory(), "a.txt"), new byte[1]);
        MainScreen screen = new MainScreen();
        // The name's index is used as the row position, so names() must list the rows in the
        // list's order.
        int a = screen.names().indexOf("a.txt");
        screen.list().getOnItemLongClickListener().onItemLongClick(screen.list(), null, a, a);
        // another app adds a file listed before it, so its row moves down by one
        FileUtils.writeByteArrayToFile(new File(Environment.getExternalStorageDirectory(), "0.txt"), new byte[1]);

        // Recreating destroys and rebuilds the activity; waitForTasks lets the listing load again
        // before the checked rows are read.
        screen.controller.recreate();
        MainScreen.waitForTasks();
        ListView list = (ListView) screen.controller.get().getCurrentFragment().getView().findViewById(android.R.id.list);
        // The check follows the file and not the old row: with 0.txt now listed first, a.txt moves
        // from row a to row a + 1.
        assertTrue(list.isItemChecked(a + 1));
    }

    /**
     * Native graphics mode gives real bitmap drawing, which turning the adaptive icon into a
     * bitmap drawable needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anApkIsListedWithItsIcon() throws Exception {
        // the build's resource package, whose app icon is an adaptive icon
        FileUtils.copyFile(new File("target/resources.ap_"), new File(Environment.getExternalStorageDirectory(), "app.apk"));
        MainScreen screen = new MainScreen();
        int position = screen.names().indexOf("app.apk");
        // Building the row starts the icon load; the load finishes later, so the drawable is
        // polled until it is a Glide bitmap.
        ImageView image = (ImageView) screen.list().getAdapter().getView(position, null, screen.list()).findViewById(R.id.fileImage);
        MainScreen.waitFor(() -> image.getDrawable() instanceof GlideBitmapDrawable);
    }
}
