/*
 * Runs DropboxFile against a DropboxServer over a temporary folder. Two preference entries keyed
 * by the account id stand in for a signed-in account. file() builds URIs from lowercase paths,
 * while the folders seeded on disk keep their capitals, so the checks on disk use the mixed-case
 * names.
 */
package fm.cleao.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import loopback.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** DropboxFile's jobs against the replacement Dropbox server, signed in as GetCurrentDropboxAccTask leaves an account. */
@RunWith(RobolectricTestRunner.class)
public class DropboxFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private DropboxServer server;
    private File files;
    /**
     * The id from DropboxServer.accountId is both the preference key suffix and the account inside
     * every URI built by file().
     */
    private String uid;

    @Before
    public void signIn() throws Exception {
        server = new DropboxServer(folder.newFolder("server"));
        server.start();
        uid = DropboxServer.accountId("Alice");
        store(server.signIn("Alice"));
        files = server.accountFolder("Alice");
        new File(files, "Docs/Sub").mkdirs();
        Files.write(new File(files, "Docs/a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "Docs/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void store(String token) {
        // The key entry gets a fixed value and the secret entry gets the token returned by the
        // server's sign-in.
        context.getSharedPreferences(DropboxFile.ACCOUNT_PREFS_NAME, 0).edit()
                .putString(DropboxFile.ACCESS_KEY_NAME + uid, "oauth2:")
                .putString(DropboxFile.ACCESS_SECRET_NAME + uid, token).commit();
    }

    private IFile file(String docId) throws Exception {
        return IFile.getFile(DropboxFile.buildUri(uid, docId).toString());
    }

    @Test
    public void makesRenamesAndDeletesAFolder() throws Exception {
        // The lowercase path /docs addresses the Docs folder created with a capital D.
        IFile made = file("/docs").mkdir("New", context);
        assertTrue(new File(files, "Docs/New").isDirectory());
        // The new folder is updated from the server before it is renamed.
        made.update(context);
        assertTrue(made.renameTo(context, "Renamed"));
        assertTrue(new File(files, "Docs/Renamed").isDirectory());
        // The delete goes through a fresh object built from the new lowercase path rather than
        // through made.
        assertTrue(file("/docs/renamed").delete(context));
        assertFalse(new File(files, "Docs/Renamed").exists());
    }

    @Test
    public void sharesAPublicLinkOnce() throws Exception {
        IFile a = file("/docs/a.txt");
        // The first request creates the link and returns it.
        assertNotNull(a.getPublicLink(context));
        // Creating a link that already exists is refused.
        assertNull(a.getPublicLink(context));
    }

    @Test
    public void spaceLeftAndUsed() throws Exception {
        // An empty document id addresses the account root.
        IFile root = file("");
        // 9 is alpha's 5 bytes plus beta's 4 bytes in Docs, so dirLength counts files in
        // subfolders.
        assertEquals(9, root.dirLength(context, null));
        assertNotNull(root.getSpaceLeft(context, true));
    }

    @Test
    public void aFileNotYetUpdatedTakesItsParentFromTheCache() throws Exception {
        // Updating /docs/sub fills the cache, so the second object for the same path, never
        // updated, still gets /docs as its parent.
        file("/docs/sub").update(context);
        assertEquals(DropboxFile.buildUri(uid, "/docs").toString(), file("/docs/sub").getParent(context));
    }

    @Test
    public void wrongPathFailsTheListing() throws Exception {
        // An unknown path makes getFiles return null rather than throw.
        assertNull(file("/nope").getFiles(context));
    }
}
