/*
 * Exercises DriveFile against a DriveServer backed by a temporary folder, and checks results on
 * the account's folder on disk. signIn gets a token from the server and stores it in DriveFile's
 * preference file under the token key suffixed with the account. It also seeds Docs with a
 * subfolder and two text files. That must happen before root(), which builds the account's root
 * URI and updates it from the server before tests use it.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.api.client.http.HttpResponseException;

import loopback.DriveServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

/** DriveFile's jobs against the replacement Drive server, signed in as GoogleDriveAuthActivity leaves an account. */
@RunWith(RobolectricTestRunner.class)
public class DriveFileTest {

    /**
     * Used both as the preference key suffix and as the account in every URI, so the two always
     * match.
     */
    private static final String ACCOUNT = "alice@example.com";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private File files;

    @Before
    public void signIn() throws Exception {
        // Created inside the TemporaryFolder rule, so the server's files are removed after each
        // test.
        server = new DriveServer(folder.newFolder("server"));
        server.start();
        store(server.signIn(ACCOUNT));
        files = server.accountFolder(ACCOUNT);
        // One mkdirs call makes both Docs and Docs/Sub.
        new File(files, "Docs/Sub").mkdirs();
        Files.write(new File(files, "Docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "Docs/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void store(String token) {
        // commit writes synchronously, unlike apply, so the token is stored before the first
        // request is made.
        context.getSharedPreferences(DriveFile.ACCOUNT_PREFS_NAME, 0).edit()
                .putString(DriveFile.ACCESS_TOKEN_NAME + ACCOUNT, token).commit();
    }

    private IFile root() throws Exception {
        IFile root = IFile.getFile(DriveFile.buildUri(ACCOUNT, DriveFile.FOLDER_ROOT).toString());
        root.update(context);
        return root;
    }

    /**
     * Throws AssertionError rather than returning null, so a missing name fails with the folder's
     * path in the message.
     */
    private static IFile child(IFile dir, String name, Context context) {
        for (IFile f : dir.getFiles(context)) if (f.getName().equals(name)) return f;
        throw new AssertionError(name + " not in " + dir.getAbsolutePath());
    }

    private static TreeSet<String> names(IFile[] list) {
        TreeSet<String> names = new TreeSet<>();
        // A trailing slash marks folders. The TreeSet sorts the names and drops duplicates, so
        // comparisons ignore listing order.
        for (IFile f : list) names.add(f.getName() + (f.isDirectory() ? "/" : ""));
        return names;
    }

    @Test
    public void makesRenamesAndTrashesAFolder() throws Exception {
        IFile root = root();
        IFile made = root.mkdir("New", context);
        assertTrue(new File(files, "New").isDirectory());
        assertTrue(made.renameTo(context, "Renamed"));
        assertTrue(new File(files, "Renamed").isDirectory());
        // After the delete only Docs/ is expected in the root listing, so the deleted folder no
        // longer appears among its children.
        assertTrue(made.delete(context));
        assertEquals(new TreeSet<>(Arrays.asList("Docs/")), names(root.getFiles(context)));
    }

    @Test
    public void sharesAPublicLink() throws Exception {
        String link = child(child(root(), "Docs", context), "a.txt", context).getPublicLink(context);
        // The link is read as a plain URL with no token attached, and must return the file's
        // bytes.
        assertEquals("alpha", IOUtils.toString(new URL(link), StandardCharsets.UTF_8));
    }

    @Test
    public void spaceLeftAndUsed() throws Exception {
        IFile root = root();
        // 9 is alpha's 5 bytes plus beta's 4 bytes inside Docs, so dirLength counts files in
        // subfolders too; Sub adds nothing.
        assertEquals(9, root.dirLength(context, null));
        assertNotNull(root.getSpaceLeft(context, true));
    }

    @Test
    public void wrongIdFailsItsUpdate() throws Exception {
        // Called only for its update, so the request for the unknown id below is made after a
        // successful one.
        root();
        try {
            IFile.getFile(DriveFile.buildUri(ACCOUNT, "nope").toString()).update(context);
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
