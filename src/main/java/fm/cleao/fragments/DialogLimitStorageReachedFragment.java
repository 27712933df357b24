/*
 * Shows a message that a storage limit has been reached and offers an upgrade. The text comes from
 * the arguments set in newInstance. OK records a tracking event through the hosting activity and
 * then opens DialogUpgradeVersion. Cancel only closes the dialog.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.utils.DialogUtils;

public class DialogLimitStorageReachedFragment extends DialogFragment {
    public static final String TAG = "limit_reached_dialog";

    /**
     * The string concatenation stores a non-null value under "message" even when message is null.
     */
    static DialogLimitStorageReachedFragment newInstance(final String message) {
        DialogLimitStorageReachedFragment f = new DialogLimitStorageReachedFragment();
        Bundle args = new Bundle();
        args.putString("message", "" + message);
        f.setArguments(args);
        return f;
    }


    /**
     * Forwards the event only when the host is an AbstractRadiantFragmentActivity. Any error is
     * ignored, so tracking cannot stop the upgrade flow.
     */
    private void trackEvent(final String event, final String track) {
        try {
            if (getActivity() != null && getActivity() instanceof AbstractRadiantFragmentActivity) {
                ((AbstractRadiantFragmentActivity) getActivity()).trackEvent(event, track);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {


        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_upgrade)
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                //Do nothing
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The event is recorded before the upgrade dialog opens.
                                trackEvent("OpenStoreAfterStorageLimit", null);
                                DialogUpgradeVersion.show(getActivity());
                            }
                        }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);

        return dialog;
    }
}
