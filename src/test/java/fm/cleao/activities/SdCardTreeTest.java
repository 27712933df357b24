/*
 * Tests for SD card write access through the storage access framework. CardProvider is a
 * ContentProvider registered under the external storage documents authority that serves a folder
 * as documents with ids "1234-5678:relative/path". One test checks that the startup check clears a
 * stale read-only mark. Another grants a tree through DialogGrantSDCardPermission and deletes
 * through DocumentFile. The rest search, upload and read through tree URIs. CardProvider.card is
 * static and StorageManager is a singleton, so each test that adds a card removes it in finally.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import fm.cleao.MainActivity;
import fm.cleao.MainScreen;
import fm.cleao.fragments.DialogGrantSDCardPermission;
import fm.cleao.services.SDCardService;
import fm.cleao.storage.ContentFile;
import fm.cleao.storage.FileTools;
import fm.cleao.storage.IFile;
import fm.cleao.storage.LocalFile;
import fm.cleao.utils.StorageManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SdCardTreeTest {

    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String VOLUME = "1234-5678";

    /**
     * The system's documents of the SD card, ids "1234-5678:relative/path" over a folder: found,
     * created and deleted as DocumentsContract asks.
     */
    public static class CardProvider extends ContentProvider {
        /**
         * Robolectric makes the provider instance itself, so tests pass the backing folder in this
         * static field before registering the provider.
         */
        static File card;

        /**
         * The volume prefix and its colon are dropped, 9 + 1 = 10 characters:
         * "1234-5678:photo.jpg" maps to card/photo.jpg, and the root id "1234-5678:" maps to the
         * card folder itself.
         */
        private static File file(String documentId) {
            return new File(card, documentId.substring(VOLUME.length() + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String id = DocumentsContract.getDocumentId(uri);
            File file = file(id);
            // The cursor has the caller's projection. A missing file leaves it empty, which
            // callers read as no such document.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (file.exists()) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                        .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The method names and the "uri" extra are what this provider expects from
            // DocumentsContract's calls through ContentResolver.call.
            Uri uri = extras.getParcelable("uri");
            String id = DocumentsContract.getDocumentId(uri);
            Bundle result = new Bundle();
            try {
                if ("android:createDocument".equals(method)) {
                    // A child id under the root has no separator, so "1234-5678:" plus "new.txt"
                    // gives "1234-5678:new.txt", while under "1234-5678:docs" it gives
                    // "1234-5678:docs/new.txt". The requested MIME type is not used.
                    String child = id + (id.endsWith(":") ? "" : "/") + extras.getString(Document.COLUMN_DISPLAY_NAME);
                    file(child).createNewFile();
                    // The new document's URI is built on the caller's tree, so it stays within the
                    // granted access.
                    result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child));
                } else if ("android:deleteDocument".equals(method) && !file(id).delete()) {
                    throw new IllegalStateException("not deleted: " + id);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The backing file is opened directly in the requested mode, such as "r" or "w".
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Only query, call and openFile serve documents; the remaining methods report no type and
         * change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void theStartChecksACardAlreadyInPlaceInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The card is a plain folder beside the app's files directory, registered as secondary
        // storage below.
        String card = new File(app.getFilesDir().getParentFile(), "card").getAbsolutePath();
        StorageManager storage = StorageManager.getInstance();
        storage.addSecondaryStorage(app, card);
        // a mark left from before: the start checks the cards again
        storage.setReadOnlySDCard(card);
        try {
            // The read-only mark makes write access worth asking for.
            assertTrue(storage.canAskWritePermissions(app, card + "/new.txt"));
            new MainScreen();
            // The startup check runs as a foreground service with notification id 101, and
            // afterwards the mark is gone.
            SDCardService check = MainScreen.runService(SDCardService.class);
            assertEquals(101, shadowOf(check).getLastForegroundNotificationId());
            assertFalse(storage.canAskWritePermissions(app, card + "/new.txt"));
        } finally {
            // StorageManager is shared across tests, so the card must be unregistered even when an
            // assertion fails.
            storage.removeSecondaryStorage(card);
        }
    }

    @Test
    public void aGrantedCardTreeLetsADeleteGoThroughDocumentFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CardProvider.card = new File(app.getFilesDir().getParentFile(), "card");
        File photo = new File(CardProvider.card, "photo.jpg");
        FileUtils.writeStringToFile(photo, "p", StandardCharsets.UTF_8);
        // After this, DocumentsContract calls for the authority reach CardProvider.
        Robolectric.setupContentProvider(CardProvider.class, AUTHORITY);
        StorageManager storage = StorageManager.getInstance();
        String card = CardProvider.card.getAbsolutePath();
        storage.addSecondaryStorage(app, card);
        storage.setReadOnlySDCard(card);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            DialogGrantSDCardPermission.show(main.getSupportFragmentManager());
            // Running the looper commits the dialog fragment so its dialog exists.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ((DialogGrantSDCardPermission) main.getSupportFragmentManager()
                    .findFragmentByTag(DialogGrantSDCardPermission.TAG)).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The positive button asks the system for a document tree, and running the looper lets
            // that request be sent.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            // The tree request uses code 10069, which is the code the activity's result handler
            // matches.
            assertEquals(10069, request.requestCode);

            // The tree URI of the volume root, document id "1234-5678:".
            Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
            // The granted tree is stored against the card's path in the same string form.
            assertEquals(tree.toString(), FileTools.getTreeUri(card, app));
            assertFalse(storage.canAskWritePermissions(app, photo.getAbsolutePath()));

            // The delete travels as a deleteDocument call to CardProvider, so the file disappears
            // from disk.
            assertTrue(new LocalFile(photo.getAbsolutePath()).getDocumentFile(app).delete());
            assertFalse(photo.exists());
        } finally {
            storage.removeSecondaryStorage(card);
        }
    }

    /** The card's folder with photo.jpg ("p"), served by CardProvider; the card's tree URI. */
    private static Uri card() throws IOException {
        CardProvider.card = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "card");
        FileUtils.writeStringToFile(new File(CardProvider.card, "photo.jpg"), "p", StandardCharsets.UTF_8);
        Robolectric.setupContentProvider(CardProvider.class, AUTHORITY);
        // a documents provider, as DocumentsContract.isDocumentUri asks
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = app.getPackageName();
        info.name = CardProvider.class.getName();
        // Besides the provider entry, the intent filter for DocumentsContract.PROVIDER_INTERFACE
        // is needed for the authority to count as a documents provider.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(app, CardProvider.class),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // Each call rewrites photo.jpg and registers the provider again, and every call returns an
        // equal URI.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
    }

    @Test
    public void aSearchOnACardNoLongerThereFindsNothing() {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
        // This test registers no provider for the authority, so the search must return an empty
        // array rather than fail.
        assertEquals(0, new ContentFile(tree.toString()).search(RuntimeEnvironment.getApplication(), "a", null, null).length);
    }

    @Test
    public void uploadsIntoACardFolderOpenedFromItsUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IFile folder = IFile.getFile(card().toString());
        // The photo's document URI within the tree has id "1234-5678:photo.jpg".
        IFile photo = IFile.getFile(DocumentsContract.buildDocumentUriUsingTree(card(), VOLUME + ":photo.jpg").toString());
        assertNotNull(folder.uploadFile(app, new ByteArrayInputStream("new".getBytes(StandardCharsets.UTF_8)), photo, "new.txt", null));
        // The upload reaches disk through createDocument and then openFile, so its text lands in
        // card/new.txt.
        assertEquals("new", FileUtils.readFileToString(new File(CardProvider.card, "new.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void readsACardFileOpenedFromItsUrl() throws Exception {
        IFile photo = IFile.getFile(DocumentsContract.buildDocumentUriUsingTree(card(), VOLUME + ":photo.jpg").toString());
        try (InputStream in = photo.getInputStream(RuntimeEnvironment.getApplication())) {
            // Reading goes through openFile on the backing file, which holds "p".
            assertEquals("p", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }
}
