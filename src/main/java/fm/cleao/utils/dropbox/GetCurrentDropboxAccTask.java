/*
 * Confirms a new Dropbox login by fetching the current account off the main thread, then records
 * it for the app. onPreExecute shows the authenticating dialog. doInBackground adds a bookmark for
 * the account, stores the token in the dropbox_prefs file keyed by account id and sends analytics
 * events. onPostExecute closes the dialog, reports a failure and refreshes the bookmarks. It also
 * resets DropboxClientFactory, so the shared client built for this login is dropped whatever the
 * outcome.
 */
package fm.cleao.utils.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.adapters.Bookmark;
import fm.cleao.fragments.BookmarksFragment;
import fm.cleao.storage.DropboxFile;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

public class GetCurrentDropboxAccTask extends AsyncTask<Void, Void, FullAccount> {

    /**
     * The same id must be used by showDialog in onPreExecute and by dismissDialog in
     * onPostExecute.
     */
    private static final int DIALOG_DROPBOX_AUTHENTICATING = 5;

    private final DbxClientV2 dbxClient;
    private final String accessToken;
    private Activity activity;

    public GetCurrentDropboxAccTask(Activity activity, DbxClientV2 dbxClient, String accessToken) {
        this.activity = activity;
        this.dbxClient = dbxClient;
        this.accessToken = accessToken;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            // Runs on a background thread; on a DbxException the bookmark and prefs below are
            // skipped and null goes to onPostExecute, which reports the failure.
            FullAccount acc = dbxClient.users().getCurrentAccount();
            String name = acc.getName().getDisplayName();
            // Concatenating with the empty literal turns the id into a String; a null id would
            // become the text "null" rather than throw.
            String uid = "" + acc.getAccountId();

            // add a bookmark for the account
            String uri = DropboxFile.buildUri(uid, "").toString();
            Tools.log("Authenticated with Dropbox: " + uri + " - " + name);
            Tools.log("uid_aaazzz: 1 - " + uid);
            Bookmark.addBookmark(uri, name, activity, true);
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).trackEvent("StorageAddedDropbox", null);
            }

            // save access token as container
            SharedPreferences.Editor editor = activity.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE).edit();
            // Both keys end with the account id, so several Dropbox accounts can be stored side by
            // side; ACCESS_KEY holds a fixed marker and ACCESS_SECRET holds the token.
            editor.putString("ACCESS_KEY" + uid, "oauth2:");
            editor.putString("ACCESS_SECRET" + uid, accessToken);
            // apply updates the in-memory values at once and writes the file in the background.
            editor.apply();

            // Send custom events to Fabrics
            if (Bookmark.getDropboxBookmarks(Bookmark.getCloudBookmarks(activity)).size() == 1) {
                Utils.sendEventsToFabric();
            }

            // The preference flag lets this event fire only while the flag is still unset, not
            // again for each later account.
            if (!Prefs.isDropBox(activity)) {
                Prefs.setDropBox(true, activity);
                Answers.getInstance().logCustom(new CustomEvent("CS - Dropbox")
                        .putCustomAttribute("Device ID", Utils.getDeviceID()));
            }
            return acc;

        } catch (DbxException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(FullAccount fullAccount) {
        super.onPostExecute(fullAccount);

        // Runs on success and on failure alike, so the next login always starts with no client and
        // the flag cleared.
        DropboxClientFactory.setAddingDropboxFinished();

        try {
            // dismissDialog throws if no dialog with this id was shown, which happens when
            // onPreExecute skipped it because the activity was finishing; that error is ignored.
            activity.dismissDialog(DIALOG_DROPBOX_AUTHENTICATING);
        } catch (Exception ignored) {
        }

        // A null account means doInBackground caught a DbxException.
        if (fullAccount == null) {
            Toast.makeText(activity, R.string.message_error, Toast.LENGTH_LONG).show();
        }

        // refresh bookmarks
        try {
            // Runs even after a failure; any exception here is swallowed so it cannot crash the
            // callback.
            BookmarksFragment.requestUpdate(activity);
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // show dialog
        if (!activity.isFinishing()) {
            activity.showDialog(DIALOG_DROPBOX_AUTHENTICATING);
        }
    }
}
