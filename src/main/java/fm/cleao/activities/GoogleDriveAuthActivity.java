package fm.cleao.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;

/**
 * Signs a Google account in to Drive: picks the account, gets its access token for the Drive scope
 * and keeps it in the "drive_prefs" preferences under "ACCESS_TOKEN" + the account name (DriveFile's
 * ACCOUNT_PREFS_NAME and ACCESS_TOKEN_NAME), then finishes with the account name in
 * EXTRA_ACCOUNT_NAME. A cancelled or failed sign-in finishes with RESULT_CANCELED.
 */
public class GoogleDriveAuthActivity extends Activity {

    public static final String EXTRA_ACCOUNT_NAME = "fm.cleao.activities.EXTRA_ACCOUNT_NAME";

    private static final int REQUEST_ACCOUNT_PICKER = 1;

    /** The account's stored access token as a bearer credential; without a stored token the server refuses it. */
    public static Credential getStoredCredentials(String accountName, Context context) {
        // The key has to match the one SignInTask writes: "ACCESS_TOKEN" followed by the account
        // name.
        String token = prefs(context).getString("ACCESS_TOKEN" + accountName, null);
        return new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(token);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("drive_prefs", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After re-creation the picker is already open and its result
        // still arrives here.
        if (savedInstanceState == null) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without an account name, finishes as cancelled.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            // getToken blocks on the network, so it runs off the main thread.
            new SignInTask().execute(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Gets the account's token off the main thread; gives the account name, or null if signing in failed. */
    private class SignInTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... accountName) {
            try {
                String token = GoogleAuthUtil.getToken(GoogleDriveAuthActivity.this,
                        new Account(accountName[0], "com.google"), "oauth2:" + DriveScopes.DRIVE);
                // commit writes before returning, so the token is stored before the caller gets
                // the account name.
                prefs(GoogleDriveAuthActivity.this).edit().putString("ACCESS_TOKEN" + accountName[0], token).commit();
                return accountName[0];
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String accountName) {
            if (accountName != null) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_NAME, accountName));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
}
