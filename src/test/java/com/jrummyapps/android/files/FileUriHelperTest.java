/*
 * Registers a fake ContentProvider under a test authority and checks how FileUriHelper and
 * FileIntents turn its document Uri into a LocalFile. The bytes are copied into the external
 * cache, under a folder built from the authority and the document id. When the copy already
 * exists, the descriptor is still closed, and a display name with ../ segments is rejected. setUp
 * writes the source file and registers the provider before each test, and each test sets
 * displayName before calling in.
 */
package com.jrummyapps.android.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A file shared by another app's provider is copied into the cache under its name and folder. */
@RunWith(RobolectricTestRunner.class)
public class FileUriHelperTest {

    /**
     * The authority becomes the first folder under the external cache directory in the expected
     * path.
     */
    static final String AUTHORITY = "fm.cleao.test.shared";

    /** Another app's provider: one document with a display name, read from a file. */
    public static class SharedProvider extends ContentProvider {
        /**
         * Static, so each test can set the source file and name, and read back the last opened
         * descriptor, on the provider instance that Robolectric creates.
         */
        static File file;
        static String displayName;
        static ParcelFileDescriptor opened;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only DISPLAY_NAME is filled; any other requested column stays null in the single
            // row.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = displayName;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Keeps the descriptor so that a test can check afterwards whether the helper closed
            // it.
            return opened = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The document id decodes to primary:Download/shared; the expected cache path uses Download as
     * the folder and the display name as the file name.
     */
    private final Uri uri = Uri.parse("content://" + AUTHORITY + "/document/primary%3ADownload%2Fshared");

    @Before
    public void setUp() throws IOException {
        SharedProvider.file = tmp.newFile("source");
        Files.write(SharedProvider.file.toPath(), "report body".getBytes(StandardCharsets.UTF_8));
        // Registers the provider so that the application's ContentResolver routes this authority
        // to it.
        Robolectric.setupContentProvider(SharedProvider.class, AUTHORITY);
    }

    @Test
    public void anOpenedDocumentIsCopiedToTheCacheUnderItsFolderAndName() throws IOException {
        SharedProvider.displayName = "report.txt";

        // An ACTION_VIEW intent with the content Uri as its data is the form the helper resolves
        // here.
        LocalFile file = FileIntents.getFileFromIntent(new Intent(Intent.ACTION_VIEW, uri));

        File expected = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), AUTHORITY + "/Download/report.txt");
        // Canonical paths are compared so that symlinks along the cache directory do not matter.
        assertEquals(expected.getCanonicalPath(), file.getCanonicalPath());
        assertEquals("report body", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theDescriptorIsClosedWhenTheCopyIsThereAlready() throws IOException {
        SharedProvider.displayName = "again.txt";
        // opened holds the descriptor from the latest openFile call, so the check covers the
        // second call, when the copy from the first already exists.
        FileUriHelper.getFileFromUri(uri);
        FileUriHelper.getFileFromUri(uri);
        assertFalse(SharedProvider.opened.getFileDescriptor().valid());
    }

    @Test
    public void aNameClimbingOutOfTheCacheIsRefused() {
        // Four ../ segments would climb out of the cache folder, so the helper must throw instead
        // of writing.
        SharedProvider.displayName = "../../../../outside.txt";
        try {
            FileUriHelper.getFileFromUri(uri);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid file name", e.getMessage());
        }
        // FileIntents reports the same failure as null rather than throwing.
        assertNull(FileIntents.getFileFromIntent(new Intent(Intent.ACTION_VIEW, uri)));
    }
}
