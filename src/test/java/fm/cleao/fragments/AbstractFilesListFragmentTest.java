package fm.cleao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        MainScreen screen = new MainScreen();
        AudioActivity.play(RuntimeEnvironment.getApplication(), IFile.getFile(song.getAbsolutePath()));

        deleteSong(screen);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_deleted_fail),
                ShadowToast.getTextOfLatestToast());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("delete_files_dialog"));

        MainActivity.mediaPlayer.pause();
        deleteSong(screen);
        assertNotNull(screen.activity.getSupportFragmentManager().findFragmentByTag("delete_files_dialog"));
    }

    private static void deleteSong(MainScreen screen) {
        AbstractFilesListFragment fragment = screen.activity.getCurrentFragment();
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && "song.mp3".equals(((IFile) item).getName())) {
                screen.list().getOnItemLongClickListener().onItemLongClick(screen.list(), null, i, i);
            }
        }
        fragment.new ModeFileSelected().onActionItemClicked(fragment.mActionMode, new RoboMenuItem(R.id.menu_delete));
        shadowOf(Looper.getMainLooper()).idle();
        fragment.resetActionMode();
    }
}
