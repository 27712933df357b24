/*
 * Tests for Google Drive sign-in. signIn answers the account picker with a chosen account and
 * waits up to ten seconds for the activity to finish. In the first test a loopback DriveServer
 * rooted in a temporary folder is running, and a Drive client built from the stored credentials
 * must be able to call it. The second test starts no server, and the sign-in must end with
 * RESULT_CANCELED.
 */
package fm.cleao.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import loopback.DriveServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Signing a Google account in to Drive, against the replacement Drive server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveAuthActivityTest {

    /**
     * Each test gets its own empty folder for the server's files, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedAccountGetsATokenTheServerAccepts() throws Exception {
        DriveServer server = new DriveServer(folder.getRoot());
        server.start();
        try {
            ShadowActivity auth = signIn("alice@example.com");
            assertEquals(Activity.RESULT_OK, auth.getResultCode());
            assertEquals("alice@example.com", auth.getResultIntent().getStringExtra(GoogleDriveAuthActivity.EXTRA_ACCOUNT_NAME));

            // The client uses the credentials saved for the account, and its root URL points at
            // the loopback server rather than the real service.
            Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(),
                    GoogleDriveAuthActivity.getStoredCredentials("alice@example.com", RuntimeEnvironment.getApplication()))
                    .setRootUrl(server.getRootUrl()).build();
            // The about call succeeds only if the server accepts the stored credentials, and the
            // name it returns is expected to be the signed-in account.
            assertEquals("alice@example.com", drive.about().get().execute().getName());
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            server.stop();
        }
    }

    @Test
    public void signInThatFailsIsCancelled() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, signIn("alice@example.com").getResultCode());
    }

    private static ShadowActivity signIn(String account) throws Exception {
        GoogleDriveAuthActivity activity = Robolectric.buildActivity(GoogleDriveAuthActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The activity opens the account picker with startActivityForResult; the test answers that
        // request.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The picker is faked as returning OK with the account name under
        // AccountManager.KEY_ACCOUNT_NAME.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The activity keeps working after the picker result, so this polls every 10 ms for up to
        // 10000 ms and runs the main looper each time so posted results are handled. After the
        // deadline it returns anyway, and the caller's result-code assertion decides.
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadow;
    }
}
