/*
 * Exercises AmazonFile through the IFile interface: listing, sizes and UTC times, reading,
 * uploading, making folders, renaming, deleting, thumbnails, and a refused token. Before each
 * test, a sign-in through the authorization manager and the authenticated flag in shared
 * preferences let the file calls proceed. The user folder is then seeded with notes.txt (5 bytes),
 * a 300 by 200 PNG and an empty docs folder, and the root is built from its URI and updated.
 * Results are checked both through IFile and on the local files under the temporary folder.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthorizationListener;
import com.bumptech.glide.Priority;

import fm.cleao.CleanApp;
import fm.cleao.utils.glide.AmazonImageModelLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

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

/** Amazon Cloud Drive through AmazonFile, on the SDK stand-in's local folder. */
@RunWith(RobolectricTestRunner.class)
public class AmazonFileTest {

    /**
     * A new temporary folder for each test keeps files made by one test out of the others.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CleanApp app = (CleanApp) RuntimeEnvironment.getApplication();
    private File cloud;
    private IFile root;

    @Before
    public void signIn() throws Exception {
        // Points the cloud's storage at this test's temporary folder, under which the user folder
        // and the token file lie.
        System.setProperty("cloud.amazon.dir", tmp.getRoot().getPath());
        new AmazonAuthorizationManager(app, Bundle.EMPTY).authorize(new String[] {"profile"}, Bundle.EMPTY,
                new AuthorizationListener() {
                    @Override
                    public void onSuccess(Bundle response) {
                    }

                    @Override
                    public void onError(AuthError error) {
                        // A failed sign-in fails the setup at once instead of leaving later calls
                        // to fail with less clear errors.
                        throw new AssertionError(error);
                    }

                    @Override
                    public void onCancel(Bundle cause) {
                    }
                });
        // The app checks this flag as well as the sign-in, so both are set.
        app.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("authenticated", true).commit();
        cloud = new File(tmp.getRoot(), "user");
        FileUtils.writeStringToFile(new File(cloud, "notes.txt"), "hello", StandardCharsets.UTF_8);
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "photo.png"));
        new File(cloud, "docs").mkdir();
        // The root is built from its URI, and update must run before it is listed.
        root = IFile.getFile(AmazonFile.buildUri("user", AmazonFile.FOLDER_ROOT).toString());
        root.update(app);
    }

    /**
     * Entries are keyed by name, so two entries with one name would leave only the later one.
     */
    private Map<String, IFile> list(IFile dir) {
        Map<String, IFile> files = new HashMap<>();
        for (IFile f : dir.getFiles(app)) {
            files.put(f.getName(), f);
        }
        return files;
    }

    /** A folder as the app opens it: from its path. */
    private IFile open(IFile listed) throws Exception {
        // Rebuilt from its path and updated, so these tests use a folder opened by path rather
        // than the object the listing returned.
        IFile dir = IFile.getFile(listed.getAbsolutePath());
        dir.update(app);
        return dir;
    }

    @Test
    public void listsAFolder() {
        Map<String, IFile> files = list(root);
        // The three seeded entries: notes.txt, photo.png and docs.
        assertEquals(3, files.size());
        assertTrue(files.get("docs").isDirectory());
        assertTrue(files.get("notes.txt").isFile());
        // notes.txt holds hello, which is 5 bytes.
        assertEquals(5, files.get("notes.txt").length());
        // Here the time only has to fall within one day (86,400,000 ms) of the local file's time;
        // the exact match is checked under a shifted zone below.
        assertTrue(Math.abs(files.get("notes.txt").lastModified() - new File(cloud, "notes.txt").lastModified()) < 24 * 3600 * 1000);
    }

    @Test
    public void aListedFolderListsAndSizesItsOwnFiles() throws Exception {
        FileUtils.writeStringToFile(new File(cloud, "docs/inner.txt"), "inner", StandardCharsets.UTF_8);
        IFile docs = list(root).get("docs");
        assertEquals(1, docs.getFiles(app).length);
        // Only inner.txt, with 5 bytes, lies in docs, so the folder's size is 5.
        assertEquals(5, docs.dirLength(app, null));
    }

    @Test
    public void readsTheModifiedTimeAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        // A zone five hours from UTC would move a time read as local by 18,000,000 ms, so an exact
        // match shows the time is read as UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            assertEquals(new File(cloud, "notes.txt").lastModified(), list(root).get("notes.txt").lastModified());
        } finally {
            // The default zone is set back even on failure, so other tests are not run in the
            // shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void downloadsAFile() throws Exception {
        // The stream is closed by try-with-resources after it is read.
        try (InputStream in = list(root).get("notes.txt").getInputStream(app)) {
            assertEquals("hello", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void uploadsALocalFileIntoASubfolder() throws Exception {
        File local = tmp.newFile("local.bin");
        FileUtils.writeByteArrayToFile(local, new byte[] {1, 2, 3});
        IFile docs = open(list(root).get("docs"));
        // The bytes come from the stream, while the local file and the name are passed alongside;
        // the cloud file must hold exactly those three bytes.
        IFile uploaded = docs.uploadFile(app, new ByteArrayInputStream(new byte[] {1, 2, 3}),
                IFile.getFile(local.getPath()), "local.bin", null);
        assertNotNull(uploaded);
        assertArrayEquals(new byte[] {1, 2, 3}, FileUtils.readFileToByteArray(new File(cloud, "docs/local.bin")));
        // The docs folder opened before the upload now lists the uploaded file.
        assertEquals(1, docs.getFiles(app).length);
    }

    @Test
    public void makesAFolderInASubfolder() throws Exception {
        IFile made = open(list(root).get("docs")).mkdir("inner", app);
        assertNotNull(made);
        assertTrue(new File(cloud, "docs/inner").isDirectory());
        // The new folder, opened again from its path, must list no files.
        assertEquals(0, open(made).getFiles(app).length);
    }

    @Test
    public void renamesAndDeletes() {
        IFile notes = list(root).get("notes.txt");
        // A name that differs from the old one only in case is refused, and the file keeps its
        // name for the next rename.
        assertFalse(notes.renameTo(app, "Notes.txt"));
        assertTrue(notes.renameTo(app, "read me.txt"));
        assertTrue(new File(cloud, "read me.txt").isFile());
        // The file is deleted through a fresh listing, because the renamed entry is found under
        // its new name.
        assertTrue(list(root).get("read me.txt").delete(app));
        assertFalse(new File(cloud, "read me.txt").exists());
    }

    @Test
    public void thumbnailsAnImageOnly() throws Exception {
        Map<String, IFile> files = list(root);
        // The Glide loader fetches a 64 by 64 thumbnail at low priority; reading one byte shows
        // that data arrived.
        InputStream thumbnail = new AmazonImageModelLoader(app)
                .getResourceFetcher((AmazonFile) files.get("photo.png"), 64, 64).loadData(Priority.LOW);
        assertTrue(thumbnail.read() >= 0);
        // A text file has no thumbnail, so the call returns null.
        assertNull(AmazonFile.getThumbnailImage(app, files.get("notes.txt").getAbsolutePath()));
    }

    @Test
    public void aRefusedTokenGivesNoListing() throws Exception {
        // With the token file removed, the folder opened from its path lists null, not an empty
        // array.
        assertTrue(new File(tmp.getRoot(), ".tokens").delete());
        IFile dir = IFile.getFile(root.getAbsolutePath());
        dir.update(app);
        assertNull(dir.getFiles(app));
    }
}
