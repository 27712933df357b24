package fm.cleao.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import fm.cleao.MainScreen;
import fm.cleao.R;
import fm.cleao.fragments.FileActions;
import fm.cleao.utils.Prefs;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Songs and folders through AudioFile, on the external storage of a Robolectric app.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFileTest {

    @Test
    public void theAudioFolderListsSongsAndTheFoldersWithSongs() throws Exception {
        // Two songs and two text files. Docs and note.txt hold no song, so the audio list must
        // leave them out.
        File storage = Environment.getExternalStorageDirectory();
        FileUtils.writeByteArrayToFile(new File(storage, "song.mp3"), new byte[16]);
        FileUtils.writeByteArrayToFile(new File(storage, "Music/b.mp3"), new byte[16]);
        FileUtils.writeStringToFile(new File(storage, "Docs/a.txt"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(storage, "note.txt"), "n", StandardCharsets.UTF_8);
        Prefs.setPurchased("android.clean.fm.flatmusicplayerupgrade", RuntimeEnvironment.getApplication());

        MainScreen screen = new MainScreen();
        screen.openBookmark(RuntimeEnvironment.getApplication().getString(R.string.bookmark_audios));
        ListView list = screen.list();
        List<String> names = new ArrayList<>();
        // Footer rows are not files, so only the rows before them are cast to IFile.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((IFile) list.getItemAtPosition(i)).getName());
        }
        // Only Music, which holds a song, and the song itself are listed.
        assertEquals(Arrays.asList("Music", "song.mp3"), names);
    }

    @Test
    public void renamesASongBesideItself() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/b.mp3");
        FileUtils.writeByteArrayToFile(song, new byte[16]);
        // Appending AudioFile.AUDIO gives the audio view of the song. The rename must still land
        // beside the song in its own folder.
        IFile audio = IFile.getFile(song.getAbsolutePath() + "/" + AudioFile.AUDIO);
        assertTrue(audio.renameTo(RuntimeEnvironment.getApplication(), "c.mp3"));
        assertTrue(new File(song.getParentFile(), "c.mp3").isFile());
    }

    /** Opens the folder as the audio browser does, its path marked with AudioFile.AUDIO. */
    private static void openInTheAudioBrowser(MainScreen screen, File folder) throws Exception {
        screen.open(folder.getAbsolutePath() + "/" + AudioFile.AUDIO);
    }

    /** The names the audio browser lists in the storage's folder at this path, holding a.mp3. */
    private static List<String> listedWithASong(String path) throws Exception {
        File album = new File(Environment.getExternalStorageDirectory(), path);
        FileUtils.writeByteArrayToFile(new File(album, "a.mp3"), new byte[16]);
        MainScreen screen = new MainScreen();
        openInTheAudioBrowser(screen, album);
        return screen.names();
    }

    @Test
    public void aFolderNamedWithAYearListsItsOwnSongs() throws Exception {
        // A folder name made only of digits must still be read as a folder and list its own song.
        assertEquals(Arrays.asList("a.mp3"), listedWithASong("Music/1990"));
    }

    @Test
    public void aFolderWithAHashInItsNameListsItsSongs() throws Exception {
        // A '#' in the name must not cut the path short.
        assertEquals(Arrays.asList("a.mp3"), listedWithASong("Hits #1"));
    }

    @Test
    public void theMediaStoreRootKeepsTheAudioLabel() {
        // A root named "0" under storage takes the audio bookmark label as its name.
        IFile root = new AudioFile(new File(Environment.getExternalStorageDirectory(), "0").getPath());
        String label = RuntimeEnvironment.getApplication().getString(R.string.bookmark_audios);
        assertEquals(label, root.getName());
        // Asked a second time, the name must still be the label.
        assertEquals(label, root.getName());
    }

    @Test
    public void aFolderIsNotPastedIntoItsOwnSubfolder() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        FileUtils.writeByteArrayToFile(new File(music, "Sub/b.mp3"), new byte[16]);
        MainScreen screen = new MainScreen();
        openInTheAudioBrowser(screen, music);
        // Copies Sub, then opens Sub itself and pastes there with the floating button.
        FileActions.act(screen, R.id.menu_copy, "Sub");
        openInTheAudioBrowser(screen, new File(music, "Sub"));
        screen.activity.findViewById(R.id.fab).performClick();
        // The paste runs as a task, so the toast is read only after the tasks finish.
        MainScreen.waitForTasks();
        assertEquals(screen.activity.getString(R.string.message_cannot_paste_into_itself), ShadowToast.getTextOfLatestToast());
    }
}
