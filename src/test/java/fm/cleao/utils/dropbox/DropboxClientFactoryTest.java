/*
 * Each test starts a local DropboxServer in a temporary folder and sets DropboxClientFactory's
 * static client from a token. It then checks what the Dropbox SDK client reads back, or how a
 * refused token surfaces. The server is stopped after every test, once setAddingDropboxFinished
 * has been called on the factory.
 */
package fm.cleao.utils.dropbox;

import static org.junit.Assert.assertEquals;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.users.FullAccount;

import fm.cleao.MainScreen;
import fm.cleao.R;

import loopback.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The client made from a sign-in's token, against the replacement Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxClientFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DropboxServer server;

    @Before
    public void startServer() throws Exception {
        server = new DropboxServer(folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        DropboxClientFactory.setAddingDropboxFinished();
        server.stop();
    }

    @Test
    public void signedInTokenReadsTheAccount() throws Exception {
        // signIn returns a token the server accepts for that name, and accountId gives the id it
        // assigns. The account must match both the name and the id.
        DropboxClientFactory.init(server.signIn("Alice"));
        FullAccount account = DropboxClientFactory.getClient().users().getCurrentAccount();
        assertEquals("Alice", account.getName().getDisplayName());
        assertEquals(DropboxServer.accountId("Alice"), account.getAccountId());
    }

    @Test(expected = InvalidAccessTokenException.class)
    public void refusedTokenIsAnError() throws Exception {
        // The server does not know this token, so the SDK call throws InvalidAccessTokenException,
        // which the test expects.
        DropboxClientFactory.init("not-a-token");
        DropboxClientFactory.getClient().users().getCurrentAccount();
    }

    @Test
    public void aFailedAccountLookupIsReported() throws Exception {
        MainScreen screen = new MainScreen();
        DropboxClientFactory.init("not-a-token");
        // The task runs in the background; waitForTasks lets it finish so the error toast exists
        // before it is read.
        new GetCurrentDropboxAccTask(screen.activity, DropboxClientFactory.getClient(), "not-a-token").execute();
        MainScreen.waitForTasks();
        assertEquals(screen.activity.getString(R.string.message_error), ShadowToast.getTextOfLatestToast());
        screen.close();
    }
}
