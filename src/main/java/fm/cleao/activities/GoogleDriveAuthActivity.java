package fm.cleao.activities;

import android.app.Activity;
import android.content.Context;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

/**
 * Signs a Google account in to Drive. The access token of each account is kept in the
 * "drive_prefs" preferences under "ACCESS_TOKEN" + the account name (DriveFile's
 * ACCOUNT_PREFS_NAME and ACCESS_TOKEN_NAME).
 */
public class GoogleDriveAuthActivity extends Activity {

    /** The account's stored access token as a bearer credential; without a stored token the server refuses it. */
    public static Credential getStoredCredentials(String accountName, Context context) {
        String token = context.getSharedPreferences("drive_prefs", Context.MODE_PRIVATE)
                .getString("ACCESS_TOKEN" + accountName, null);
        return new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token);
    }
}
