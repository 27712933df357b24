/*
 * Tests OneDriveFile's listing, download, upload, folder, rename, delete and thumbnail jobs on a
 * folder tree named by the cloud.onedrive.dir property. signIn points that property at a temporary
 * folder and builds a OneDrive client with a fixed client id and scope. On success the client is
 * registered on CleanApp under "user". Files are then written into the user folder, and the root
 * URI is updated before each test. Assertions read the user folder directly to see what each call
 * changed.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bumptech.glide.Priority;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;

import fm.cleao.CleanApp;
import fm.cleao.utils.glide.OneDriverImageModelLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OneDrive through OneDriveFile, on the SDK stand-in's local folder. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The cast holds only while the application under test is a CleanApp.
     */
    private final CleanApp app = (CleanApp) RuntimeEnvironment.getApplication();
    private File cloud;
    private IFile root;

    @Before
    public void signIn() throws Exception {
        System.setProperty("cloud.onedrive.dir", tmp.getRoot().getPath());
        // loginAndBuildClient is given a null activity. failure rethrows the ClientException, and
        // success registers the client.
        new OneDriveClient.Builder().fromConfig(DefaultClientConfig.createWithAuthenticator(new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "test";
            }

            @Override
            public String[] getScopes() {
                return new String[] {"onedrive.readwrite"};
            }
        })).loginAndBuildClient(null, new ICallback<IOneDriveClient>() {
            @Override
            public void success(IOneDriveClient client) {
                // Registered under "user", the same account name the root URI is built with below.
                app.addOnedriveService("user", client);
            }

            @Override
            public void failure(ClientException ex) {
                throw ex;
            }
        });
        cloud = new File(tmp.getRoot(), "user");
        // notes.txt is 5 bytes, photo.png is a 300 by 200 image, and docs is an empty folder:
        // three entries in all.
        FileUtils.writeStringToFile(new File(cloud, "notes.txt"), "hello", StandardCharsets.UTF_8);
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "photo.png"));
        new File(cloud, "docs").mkdir();
        root = IFile.getFile(OneDriveFile.buildUri("user", OneDriveFile.FOLDER_ROOT).toString());
        root.update(app);
    }

    private Map<String, IFile> list(IFile dir) {
        // A HashMap is enough here, since the tests only look entries up by name.
        Map<String, IFile> files = new HashMap<>();
        for (IFile f : dir.getFiles(app)) {
            files.put(f.getName(), f);
        }
        return files;
    }

    @Test
    public void listsAFolder() {
        Map<String, IFile> files = list(root);
        assertEquals(3, files.size());
        assertTrue(files.get("docs").isDirectory());
        assertFalse(files.get("notes.txt").isDirectory());
        // 5 is the byte length of "hello".
        assertEquals(5, files.get("notes.txt").length());
        // A child's path is the root's path with "root" removed, followed by the item's id, so
        // children are addressed by id rather than by name.
        assertEquals(root.getAbsolutePath().replace("root", "") + ((OneDriveFile) files.get("docs")).getItem().id,
                files.get("docs").getAbsolutePath());
    }

    @Test
    public void downloadsAFile() throws Exception {
        try (InputStream in = list(root).get("notes.txt").getInputStream(app)) {
            assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void uploadsAFileOnceByName() throws Exception {
        // The stream supplies the bytes; the source file and the last argument are null.
        IFile uploaded = root.uploadFile(app, new ByteArrayInputStream(new byte[] {1, 2, 3}), null, "new.bin", null);
        // Updated before getName is read from it.
        uploaded.update(app);
        assertEquals("new.bin", uploaded.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.readFileToByteArray(new File(cloud, "new.bin")));
        // The code asks the service to fail rather than rename on a taken name.
        assertNull(root.uploadFile(app, new ByteArrayInputStream(new byte[] {4}), null, "new.bin", null));
    }

    @Test
    public void makesAFolderInASubfolder() throws Exception {
        IFile docs = list(root).get("docs");
        // mkdir is called on a folder taken from a listing, not on the root.
        IFile made = docs.mkdir("inner", app);
        assertNotNull(made);
        assertTrue(new File(cloud, "docs/inner").isDirectory());
        // The new folder lists as an empty array, not null.
        assertEquals(0, made.getFiles(app).length);
        // A second mkdir with the same name in the same folder returns null.
        assertNull(docs.mkdir("inner", app));
    }

    @Test
    public void aFolderLiesBelowTheFolderHoldingIt() throws Exception {
        IFile docs = list(root).get("docs");
        // The new folder must count as a descendant of a fresh object built from the docs path.
        assertTrue(docs.mkdir("inner", app).isDescendant(app, IFile.getFile(docs.getAbsolutePath())));
    }

    @Test
    public void aFileNotYetUpdatedHasNoTypeYet() throws Exception {
        // An object built from a path and never updated reports an empty MIME type.
        assertEquals("", IFile.getFile(list(root).get("notes.txt").getAbsolutePath()).getMime());
    }

    @Test
    public void renamesAndDeletes() {
        IFile notes = list(root).get("notes.txt");
        // A new name differing only in case is refused with false.
        assertFalse(notes.renameTo(app, "NOTES.TXT"));
        assertTrue(notes.renameTo(app, "read me.txt"));
        assertTrue(new File(cloud, "read me.txt").isFile());
        // The delete goes through a fresh listing, since notes still holds the old name.
        assertTrue(list(root).get("read me.txt").delete(app));
        assertFalse(new File(cloud, "read me.txt").exists());
    }

    @Test
    public void thumbnailsAnImageOnly() throws Exception {
        Map<String, IFile> files = list(root);
        // Glide's fetcher for photo.png at 64 by 64 returns a stream; a read of 0 or more means it
        // held at least one byte.
        InputStream thumbnail = new OneDriverImageModelLoader(app)
                .getResourceFetcher((OneDriveFile) files.get("photo.png"), 64, 64).loadData(Priority.LOW);
        assertTrue(thumbnail.read() >= 0);
        // The text file gets no thumbnail, only null.
        assertNull(OneDriveFile.getThumbnailImage(app, files.get("notes.txt").getAbsolutePath()));
    }

    @Test
    public void aRefusedTokenFailsTheListing() throws Exception {
        // With .tokens deleted, update is expected to throw ClientException, and getFiles then
        // returns null.
        assertTrue(new File(tmp.getRoot(), ".tokens").delete());
        try {
            root.update(app);
            fail("a refused token was accepted");
        } catch (ClientException expected) {
        }
        assertNull(root.getFiles(app));
    }
}
