/*
 * Tests FacebookFile's listing of albums and photos on a folder tree named by the
 * cloud.facebook.dir property, where each folder under user is an album. signIn points that
 * property at a temporary folder and logs in through LoginManager with a callback that rethrows
 * any error. It then writes a JPEG, a PNG and a text file into Holidays, adds an empty Family, and
 * updates the root URI before every test. The tests check only what FacebookFile reports: names,
 * parents, counts, lengths and the bytes read back.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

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

import android.content.Context;

/** Facebook photos through FacebookFile, on the Graph stand-in's local folder. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private File cloud;
    private IFile root;

    @Before
    public void signIn() throws Exception {
        // Set first, before the login and the file writes, so every later step of signIn runs with
        // the same temporary folder.
        System.setProperty("cloud.facebook.dir", tmp.getRoot().getPath());
        // Only onError acts: it rethrows the FacebookException, while success and cancel are
        // ignored.
        LoginManager.getInstance().registerCallback(CallbackManager.Factory.create(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                throw error;
            }
        });
        // No activity is passed; null goes straight to logInWithReadPermissions.
        LoginManager.getInstance().logInWithReadPermissions(null, Collections.singletonList("user_photos"));
        cloud = new File(tmp.getRoot(), "user");
        new File(cloud, "Holidays").mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(cloud, "Holidays/beach.jpg"));
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(cloud, "Holidays/sea.png"));
        // Holidays holds three files, but listsTheAlbums expects a count of 2, so the text file
        // must not be counted as a photo.
        FileUtils.writeStringToFile(new File(cloud, "Holidays/notes.txt"), "not a photo", StandardCharsets.UTF_8);
        new File(cloud, "Family").mkdir();
        // The root is updated once here, so every test starts from a root that has already been
        // read.
        root = IFile.getFile(FacebookFile.buildUri("user", FacebookFile.FOLDER_ROOT).toString());
        root.update(app);
    }

    private Map<String, IFile> list(IFile dir) {
        // A TreeMap keeps the entries in name order, and a repeated name keeps only the last file
        // listed.
        Map<String, IFile> files = new TreeMap<>();
        for (IFile f : dir.getFiles(app)) {
            files.put(f.getName(), f);
        }
        return files;
    }

    @Test
    public void listsTheAlbums() {
        Map<String, IFile> albums = list(root);
        assertEquals("[Family, Holidays]", albums.keySet().toString());
        assertTrue(albums.get("Holidays").isDirectory());
        // 2, not 3: only beach.jpg and sea.png count toward the album's children.
        assertEquals(2, albums.get("Holidays").getChildrenCount(false));
    }

    @Test
    public void listsAnAlbumsPhotos() throws Exception {
        // A new object is built from the listed path and updated, so its name comes from the
        // server rather than from the listing.
        IFile album = IFile.getFile(list(root).get("Holidays").getAbsolutePath());
        album.update(app);
        assertEquals("Holidays", album.getName());
        Map<String, IFile> photos = list(album);
        assertEquals(2, photos.size());
        for (IFile photo : photos.values()) {
            assertTrue(photo.isFile());
            // Each photo's parent is the album's own path, so photos point back to the album that
            // listed them.
            assertEquals(album.getAbsolutePath(), photo.getParent(app));
        }
    }

    @Test
    public void opensAPhotoFromItsPath() throws Exception {
        // TreeMap values come in key order, so next() yields the photo whose name sorts first.
        IFile listed = list(IFile.getFile(list(root).get("Holidays").getAbsolutePath())).values().iterator().next();
        IFile photo = IFile.getFile(listed.getAbsolutePath());
        photo.update(app);
        assertEquals(listed.getName(), photo.getName());
        assertEquals(listed.getParent(app), photo.getParent(app));
        // The first by name (its id, the hex of its path) is beach.jpg.
        File image = new File(cloud, "Holidays/beach.jpg");
        // The listed entry and the updated one must report the same length.
        assertEquals(photo.length(), listed.length());
        try (InputStream in = photo.getInputStream(app)) {
            // The stream must return the image file's bytes unchanged.
            assertArrayEquals(FileUtils.readFileToByteArray(image), IOUtils.toByteArray(in));
        }
    }

    @Test
    public void aRefusedTokenIsAnError() throws Exception {
        // Deleting .tokens from the temporary root is expected to make the token refused: getFiles
        // returns null and update throws.
        assertTrue(new File(tmp.getRoot(), ".tokens").delete());
        assertNull(root.getFiles(app));
        try {
            root.update(app);
            fail("a refused token was accepted");
        } catch (Exception expected) {
        }
    }
}
