/*
 * Provides a OneDrive SDK callback base that reports failures in an error dialog and leaves
 * success handling to subclasses.
 */
package fm.cleao.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.Log;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

import fm.cleao.R;

public class DefaultCallback<T> implements ICallback<T> {
    /**
     * Used to build the AlertDialog, so it has to be a context that can host a dialog window.
     */
    private final Context mContext;

    private static final String SUCCESS_MUST_BE_IMPLEMENTED = "Success must be implemented";


    /**
     * Creates the default callback which displays a dialog on unsuccessful requests
     * @param context The activity context displaying the dialog
     */
    public DefaultCallback(@NonNull final Context context) {
        this.mContext = context;
    }

    /**
     * Unsuccessful callback
     *
     * @param error The error from the callback
     */
    @Override
    public void failure(final ClientException error) {
        // A null error is ignored: nothing is logged and no dialog appears.
        if (error != null){
            Log.e(this.getClass().getSimpleName(), error.getMessage());

            // The dialog shows the raw exception message with a single close button that only
            // dismisses it.
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.message_error)
                    .setMessage(error.getMessage())
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * A subclass that does not override this throws a RuntimeException as soon as a request
     * succeeds.
     */
    @Override
    public void success(final T result) {
        // Subclasses must override
        throw new RuntimeException(SUCCESS_MUST_BE_IMPLEMENTED);
    }
}
