/*
 * Drives the main screen as a user would to rename, compress and extract files, then checks the
 * files on external storage and the refreshed list. makeFolder opens a folder src holding a.bin,
 * b.bin and an empty sub. FileActions.act selects named items and picks a menu entry. dialog waits
 * for the fragment with a tag, and ok presses its positive button. MainScreen.runService then runs
 * the service the dialog started, and waitForList lets the list catch up. The archives are built
 * in the test itself with java.util.zip, zip4j, Commons Compress or raw RAR bytes.
 */
package fm.cleao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.cleao.activities.AudioActivity;
import fm.cleao.fragments.FileActions;
import fm.cleao.services.CompressService;
import fm.cleao.services.ExtractService;
import fm.cleao.services.RenameService;
import fm.cleao.storage.IFile;
import fm.cleao.utils.Tools;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Rename, compress and extract as the main screen starts them: the selection's menu or a tap on an
 * archive, the dialogs and the services.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {

    /** The bytes of the test's files, and of the entries every archive of the extract tests holds. */
    private static final byte[] X = {1, 2, 3, 0, -1};
    private static final byte[] Y = "why".getBytes(StandardCharsets.US_ASCII);

    private File src;
    private MainScreen screen;

    @Before
    public void makeFolder() throws Exception {
        // src is rebuilt before each test, and a.bin and b.bin hold X and Y, so later checks can
        // tell which file ended up where.
        src = new File(Environment.getExternalStorageDirectory(), "src");
        FileUtils.writeByteArrayToFile(new File(src, "a.bin"), X);
        FileUtils.writeByteArrayToFile(new File(src, "b.bin"), Y);
        assertTrue(new File(src, "sub").mkdir());
        screen = new MainScreen();
        // Sending src through the EXTRA_PATH extra of a new intent makes it the listed folder;
        // waitForList then blocks until its rows are shown.
        screen.activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, src.getAbsolutePath()));
        screen.waitForList();
    }

    private DialogFragment dialog(final String tag) throws Exception {
        // Dialogs appear asynchronously, so the lookup by tag is polled until the fragment is
        // present, and only then is it returned.
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitGone(final String tag) throws Exception {
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.activity.getSupportFragmentManager().findFragmentByTag(tag) == null;
            }
        });
    }

    /**
     * Renames through the selection's menu and the rename dialog: the listed item with the name, or
     * with no name the item still selected.
     */
    private void rename(String newName, String... name) throws Exception {
        FileActions.act(screen, R.id.menu_rename, name);
        DialogFragment rename = dialog("rename_dialog");
        final EditText editor = (EditText) rename.getDialog().findViewById(R.id.file_edit);
        // Waits for the dialog to show its name field before typing into it.
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.getVisibility() == View.VISIBLE;
            }
        });
        editor.setText(newName);
        ok(rename);
        waitGone("rename_dialog");
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void renamesAFileAndAFolderAndRefusesAnEmptyOrTakenName() throws Exception {
        // Each accepted rename starts RenameService, and running it here performs the rename on
        // disk before the next one is picked.
        rename("c.bin", "a.bin");
        MainScreen.runService(RenameService.class);
        rename("folder", "sub");
        MainScreen.runService(RenameService.class);
        screen.waitForList();
        assertTrue(new File(src, "c.bin").isFile());
        assertTrue(new File(src, "folder").isDirectory());
        assertFalse(new File(src, "a.bin").exists());
        assertFalse(new File(src, "sub").exists());
        assertTrue(listed("c.bin") && listed("folder"));

        // Renaming c.bin to b.bin collides with an existing file and is refused with a toast.
        rename("c.bin", "b.bin");
        assertEquals(text(R.string.message_cannot_rename), ShadowToast.getTextOfLatestToast());
        // With no name passed, the item still selected is renamed, and a name made only of blanks
        // is refused as invalid.
        rename("  ");
        assertEquals(text(R.string.message_cannot_rename_invalid), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Y, FileUtils.readFileToByteArray(new File(src, "b.bin")));
        assertArrayEquals(X, FileUtils.readFileToByteArray(new File(src, "c.bin")));
        // Neither refusal started the service, and both files kept their contents, as checked
        // above.
        assertNull(MainScreen.startedService(RenameService.class));
    }

    @Test
    public void thePlayingSongCannotBeRenamed() throws Exception {
        File song = new File(src, "song.mp3");
        FileUtils.writeByteArrayToFile(song, new byte[1024]);
        // ShadowMediaPlayer plays only data sources it has been given; this registers the file
        // with a 65000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The list is refreshed so that the new song.mp3 row exists before it is selected.
        screen.activity.getCurrentFragment().refresh();
        screen.waitForList();
        AudioActivity.play(RuntimeEnvironment.getApplication(), IFile.getFile(song.getAbsolutePath()));

        FileActions.act(screen, R.id.menu_rename, "song.mp3");
        // While the file plays, the rename entry refuses with a toast and opens no dialog.
        assertEquals(text(R.string.message_cannot_rename), ShadowToast.getTextOfLatestToast());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("rename_dialog"));

        MainActivity.mediaPlayer.pause();
        // Once playback is paused, the same action on the still selected song opens the rename
        // dialog.
        FileActions.act(screen, R.id.menu_rename);
        dialog("rename_dialog");
    }

    @Test
    public void compressesSeveralFilesIntoAZip() throws Exception {
        // The compress dialog is confirmed with its defaults, and the test expects archive.zip in
        // the same folder, with one entry per file and no folder prefix.
        FileActions.act(screen, R.id.menu_compress, "a.bin", "b.bin");
        ok(dialog("compress_files_dialog"));
        MainScreen.runService(CompressService.class);
        screen.waitForList();

        Map<String, byte[]> entries = entries(new File(src, "archive.zip"));
        assertEquals(2, entries.size());
        assertArrayEquals(X, entries.get("a.bin"));
        assertArrayEquals(Y, entries.get("b.bin"));
        assertTrue(listed("archive.zip"));
    }

    /**
     * Reads every entry of a zip into a map from entry name to bytes. Folder entries map to empty
     * arrays, and a repeated name keeps the later entry's bytes.
     */
    private static Map<String, byte[]> entries(File archive) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), IOUtils.toByteArray(zip));
            }
        }
        return entries;
    }

    @Test
    public void compressesAFolderIntoAnotherFolderWithItsOwnPaths() throws Exception {
        FileUtils.writeByteArrayToFile(new File(src, "sub/x.bin"), X);
        File out = new File(src.getParentFile(), "out");
        assertTrue(out.mkdir());
        // compressFiles is called directly with a destination other than the source's parent, so
        // no dialog is involved and the service does the work.
        Tools.compressFiles(screen.activity, new ArrayList<>(Arrays.asList(new File(src, "sub").getAbsolutePath())),
                out.getAbsolutePath());
        MainScreen.runService(CompressService.class);
        Map<String, byte[]> entries = entries(new File(out, "sub.zip"));
        // The zip is named after the folder, and every path inside starts with the folder name,
        // including an entry for the folder itself.
        assertEquals(new HashSet<>(Arrays.asList("sub/", "sub/x.bin")), entries.keySet());
        assertArrayEquals(X, entries.get("sub/x.bin"));
    }

    /**
     * Lists the folder again, taps the archive in it and takes the extract dialog's OK, with the password when one
     * is given; the extraction runs to its end.
     */
    private void extract(String archive, String password) throws Exception {
        // Refreshing first makes an archive the test wrote after the folder was opened show up in
        // the list.
        screen.activity.getCurrentFragment().refresh();
        screen.waitForList();
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            // Rows that are not IFile are skipped; clicking the matching name opens the extract
            // dialog.
            if (item instanceof IFile && archive.equals(((IFile) item).getName())) {
                screen.list().performItemClick(null, i, i);
            }
        }
        DialogFragment extract = dialog("extract_zip_dialog");
        final View progress = extract.getDialog().findViewById(R.id.progressBar1);
        // The password field is checked only after the dialog's progress bar has gone.
        MainScreen.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        EditText editor = (EditText) extract.getDialog().findViewById(R.id.file_password);
        // The password field must be shown exactly when the caller passes a password, that is,
        // only for the encrypted archive.
        assertEquals(password != null, editor.getVisibility() == View.VISIBLE);
        if (password != null) {
            editor.setText(password);
        }
        ok(extract);
        MainScreen.runService(ExtractService.class);
        screen.waitForList();
    }

    /**
     * Entries come out in a folder named after the archive without its extension, for example
     * gz.tar.gz into gz and r.rar into r, and that folder must be listed.
     */
    private void assertExtracted(String folder) throws Exception {
        assertArrayEquals(X, FileUtils.readFileToByteArray(new File(src, folder + "/x.bin")));
        assertArrayEquals(Y, FileUtils.readFileToByteArray(new File(src, folder + "/d/y.txt")));
        assertTrue(listed(folder));
    }

    /** Writes plain.zip with x.bin, d/y.txt and the entries with the names, which are empty. */
    private void zip(String... more) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(src, "plain.zip")))) {
            zip.putNextEntry(new ZipEntry("x.bin"));
            zip.write(X);
            zip.putNextEntry(new ZipEntry("d/y.txt"));
            zip.write(Y);
            for (String name : more) {
                // An entry given no data is written empty, and a name ending in a slash, such as
                // e/, is a folder entry.
                zip.putNextEntry(new ZipEntry(name));
            }
        }
    }

    @Test
    public void extractsAZip() throws Exception {
        zip();
        extract("plain.zip", null);
        assertExtracted("plain");
    }

    @Test
    public void extractsAZipWithAnEmptyFolder() throws Exception {
        // None of the zip's file entries lie under e, so only the folder entry can create it.
        zip("e/");
        extract("plain.zip", null);
        assertExtracted("plain");
        assertTrue(new File(src, "plain/e").isDirectory());
    }

    @Test
    public void extractsAPasswordZipWithTheRightPasswordOnly() throws Exception {
        File folder = new File(src, "secret");
        FileUtils.writeByteArrayToFile(new File(folder, "x.bin"), X);
        FileUtils.writeByteArrayToFile(new File(folder, "d/y.txt"), Y);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("right");
        // Without the root folder the entries are x.bin and d/y.txt, the same layout as in the
        // plain archives, so assertExtracted applies.
        parameters.setIncludeRootFolder(false);
        new net.lingala.zip4j.core.ZipFile(new File(src, "secret.zip")).addFolder(folder, parameters);
        // The source folder is deleted, so that its existence after extraction proves the archive
        // was unpacked.
        FileUtils.deleteDirectory(folder);

        extract("secret.zip", "wrong");
        // A wrong password leaves no output folder and shows the failure message in the snackbar;
        // the right password then unpacks everything.
        assertFalse(folder.exists());
        assertEquals(text(R.string.message_extracted_fail),
                ((TextView) screen.activity.findViewById(R.id.snackbar_text)).getText().toString());

        extract("secret.zip", "right");
        assertExtracted("secret");
    }

    @Test
    public void extractsATarATarGzAndATarBz2() throws Exception {
        tar(new FileOutputStream(new File(src, "plain.tar")), true);
        tar(new GzipCompressorOutputStream(new FileOutputStream(new File(src, "gz.tar.gz"))), true);
        tar(new BZip2CompressorOutputStream(new FileOutputStream(new File(src, "bz.tar.bz2"))), true);
        extract("plain.tar", null);
        extract("gz.tar.gz", null);
        extract("bz.tar.bz2", null);
        assertExtracted("plain");
        assertExtracted("gz");
        assertExtracted("bz");
    }

    @Test
    public void extractsATarWithoutFolderEntries() throws Exception {
        // With no d/ entry, the extractor must create d itself to write d/y.txt.
        tar(new FileOutputStream(new File(src, "plain.tar")), false);
        extract("plain.tar", null);
        assertExtracted("plain");
    }

    /** Writes a tar of x.bin and d/y.txt, with or without an entry of the folder d. */
    private static void tar(OutputStream out, boolean folderEntry) throws Exception {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            TarArchiveEntry x = new TarArchiveEntry("x.bin");
            // The size has to be set before putArchiveEntry, because the header written there
            // records it and the stream checks the bytes written against it.
            x.setSize(X.length);
            tar.putArchiveEntry(x);
            tar.write(X);
            tar.closeArchiveEntry();
            if (folderEntry) {
                // A folder entry has no data, so it is closed right after being put.
                tar.putArchiveEntry(new TarArchiveEntry("d/"));
                tar.closeArchiveEntry();
            }
            TarArchiveEntry y = new TarArchiveEntry("d/y.txt");
            y.setSize(Y.length);
            tar.putArchiveEntry(y);
            tar.write(Y);
            tar.closeArchiveEntry();
        }
    }

    @Test
    public void extractsARar() throws Exception {
        ByteArrayOutputStream rar = new ByteArrayOutputStream();
        // The marker block, then the archive header: type 0x73, no flags, 13 bytes.
        rar.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        // The buffer holds 11 header bytes (1 + 2 + 2 + 2 + 4). With the 2-byte CRC that block
        // writes in front, the block is the 13 bytes the size field states.
        block(rar, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x73)
                .putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
        storedFile(rar, "x.bin", X);
        // The name uses a backslash as separator, and assertExtracted expects it unpacked to
        // d/y.txt.
        storedFile(rar, "d\\y.txt", Y);
        FileUtils.writeByteArrayToFile(new File(src, "r.rar"), rar.toByteArray());
        extract("r.rar", null);
        assertExtracted("r");
    }

    /** A RAR 4 file header (type 0x74, long block) for the data stored as it is (method 0x30). */
    private static void storedFile(ByteArrayOutputStream rar, String name, byte[] data) throws Exception {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC32 of the data itself goes into the header, while block adds a separate CRC over
        // the header.
        crc.update(data);
        // The buffer is sized exactly to its fields, 30 bytes plus the name, because block writes
        // the whole backing array. The size field is 32 plus the name, to count the CRC in front.
        // Both size fields hold data.length, since the bytes are stored as they are. For x.bin
        // that is 35 bytes with a stated size of 37.
        block(rar, ByteBuffer.allocate(30 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + nameBytes.length))
                .putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                .putInt(0x00210000).put((byte) 20).put((byte) 0x30).putShort((short) nameBytes.length)
                .putInt(0x20).put(nameBytes));
        rar.write(data);
    }

    /** Writes the block's header after its CRC: the low 16 bits of the header's CRC32. */
    private static void block(ByteArrayOutputStream rar, ByteBuffer header) throws Exception {
        CRC32 crc = new CRC32();
        // header.array() is the whole backing array, so the CRC and the bytes written cover every
        // allocated byte, whatever the buffer's position. The CRC is written little-endian, like
        // the header.
        crc.update(header.array());
        rar.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) crc.getValue()).array());
        rar.write(header.array());
    }

    /**
     * Whether the list shows an IFile with this name; header rows and other rows that are not
     * IFile are skipped.
     */
    private boolean listed(String name) {
        for (int i = 0; i < screen.list().getCount(); i++) {
            Object item = screen.list().getItemAtPosition(i);
            if (item instanceof IFile && name.equals(((IFile) item).getName())) {
                return true;
            }
        }
        return false;
    }
}
