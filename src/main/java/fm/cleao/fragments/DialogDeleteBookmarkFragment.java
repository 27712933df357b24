/*
 * Asks the user to confirm removing a bookmark whose path and display name arrive as arguments. On
 * OK, delete removes the matching content-provider rows, and for a remote root it also removes
 * every bookmark starting with that host. It then logs out of the matching account, marks the path
 * hidden in Prefs and asks BookmarksFragment to refresh. Paths containing "amazon" get logout
 * wording and clear the "authenticated" preference. Paths containing "drive" then send
 * MainActivity back to the home path, which requires the host to be a MainActivity.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.adapters.Bookmark;
import fm.cleao.storage.BoxFile;
import fm.cleao.storage.FacebookFile;
import fm.cleao.storage.IFile;
import fm.cleao.storage.OneDriveFile;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

/**
 * Custom dialog allowing user to delete a bookmark.
 *
 */
public class DialogDeleteBookmarkFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    /**
     * The tag identifying this dialog in the fragment manager.
     */
    public static final String TAG = "delete_bookmark_dialog";

    /**
     * Returns a new instance of this dialog for the given bookmark path and display name.
     */
    static DialogDeleteBookmarkFragment newInstance(final String path, final String name) {
        // Stores the "path" and "name" keys that onCreateDialog reads back. The factory is
        // package-private, so only this package creates the dialog.
        DialogDeleteBookmarkFragment frag = new DialogDeleteBookmarkFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("name", name);
        frag.setArguments(args);
        return frag;
    }

    /**
     * A null path is ignored. The outer try means any failure prints the stack trace and skips
     * hiding and the refresh.
     */
    public void delete(String path) {
        if (path == null)
            return;


        try {
            ContentResolver resolver = getActivity().getContentResolver();
            // Removes the exact bookmark first; the host-wide removal below is extra.
            resolver.delete(Bookmark.CONTENT_URI, "bookmark_path = ?", new String[]{path});

            // delete all paths with the same host
            try {
                // The inner try swallows failures in host cleanup and logout, so hiding and the
                // refresh still run.
                IFile file = IFile.getFile(path);
                if (!file.isLocal() && file.isRoot() &&
                        !TextUtils.isEmpty(file.getHost())) {
                    // Runs only for non-local roots with a host. The LIKE pattern host + "%"
                    // removes every path with that prefix, for example host "h.net" removes
                    // "h.net/a" and "h.net/b".
                    resolver.delete(Bookmark.CONTENT_URI, "bookmark_path LIKE ?",
                            new String[]{file.getHost() + "%"});
                }
                // logout
                if (file.isRoot() && file instanceof FacebookFile) {
                    final Context context = getActivity().getApplicationContext();
                    // The SDK is initialised with the application context before logOut is called.
                    FacebookSdk.sdkInitialize(context);
                    LoginManager.getInstance().logOut();
                }
                // logout
                if (path.contains("boxdrive")) {
                    // The cast assumes a path containing "boxdrive" resolves to a BoxFile. A
                    // ClassCastException would land in the inner catch.
                    BoxFile boxFile = (BoxFile) file;
                    boxFile.logout(getActivity());


                }
                if (path.contains("onedrive")) {
                    OneDriveFile oneDriveFile = (OneDriveFile) file;
                    oneDriveFile.logout(getActivity());


                }
            } catch (Exception e) {
            }

            // set hidden
            Prefs.setHiddenBookmark(path, true, getActivity());

            // update bookmarks
            BookmarksFragment.requestUpdate(getActivity().getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String path = getArguments().getString("path");
        final String name = getArguments().getString("name");
        Spanned message;
        String title = "";
        // The "amazon" substring selects logout wording. The name is HTML-encoded and wrapped in
        // bold, and "" + name turns a null name into the text "null".
        if (path.contains("amazon")) {
            message = Html.fromHtml(getString(R.string.logout_amazon,
                    "<b>" + TextUtils.htmlEncode("" + name) + "</b>"));
            title = "Logout Amazon";
        } else {
            message = Html.fromHtml(getString(R.string.message_delete_bookmark,
                    "<b>" + TextUtils.htmlEncode("" + name) + "</b>"));
            title = getActivity().getResources().getString(R.string.dialog_delete);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The bookmark is deleted before the preference change and the navigation
                        // below.
                        delete(path);
                        if (path.contains("amazon")) {
                            // commit writes synchronously, so the flag is cleared before the click
                            // handler returns.
                            SharedPreferences sp = getActivity().getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("authenticated", false);
                            editor.commit();
                        } else if (path.contains("boxdrive")) {
                        }
                        // "drive" also matches paths containing "boxdrive" and "onedrive", so
                        // after those deletions the activity reopens at the home path. The cast
                        // requires the host to be a MainActivity.
                        if (path.contains("drive")) {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            // Reuses the activity's current intent with EXTRA_PATH set and calls
                            // onNewIntent directly to navigate.
                            mainActivity.onNewIntent(getActivity().getIntent().
                                    putExtra("fm.cleao.activities.EXTRA_PATH", Prefs.getHomePath((getContext()))));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
