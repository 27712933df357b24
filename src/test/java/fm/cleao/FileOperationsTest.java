package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import fm.cleao.fragments.FileActions;
import fm.cleao.services.PasteService;
import fm.cleao.storage.IFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The file operations as the main screen starts them: the selection's menu, the floating button,
 * the dialogs and the services, and the list shown again after each.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private File src;
    private File dst;
    private MainScreen screen;

    @Before
    public void makeFolders() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        src = new File(storage, "src");
        dst = new File(storage, "dst");
        assertTrue(dst.mkdirs());
        FileUtils.writeStringToFile(new File(src, "a.txt"), "aaa", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(src, "b.txt"), "bb", StandardCharsets.UTF_8);
        screen = new MainScreen();
        open(src);
    }

    private void open(File folder) throws Exception {
        screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, folder.getAbsolutePath()));
        screen.waitForList();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.list().getCount(); i++) {
            if (screen.list().getItemAtPosition(i) instanceof IFile) {
                names.add(((IFile) screen.list().getItemAtPosition(i)).getName());
            }
        }
        return names;
    }

    /** Taps the floating button in the folder shown and runs the paste it starts. */
    private void paste() throws Exception {
        screen.activity.findViewById(R.id.fab).performClick();
        MainScreen.runService(PasteService.class);
        screen.waitForList();
    }

    @Test
    public void copiesAndPastesIntoAnotherFolder() throws Exception {
        FileActions.act(screen, R.id.menu_copy, "a.txt", "b.txt");
        open(dst);
        paste();
        assertEquals("aaa", FileUtils.readFileToString(new File(dst, "a.txt"), StandardCharsets.UTF_8));
        assertEquals("bb", FileUtils.readFileToString(new File(dst, "b.txt"), StandardCharsets.UTF_8));
        assertTrue(new File(src, "a.txt").exists());
        assertEquals(2, names().size());
    }
}
