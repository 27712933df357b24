/*
 * Asks the user to pick a USB drive through the system folder-tree picker so the app can be given
 * write access. show() adds the dialog only when none with its tag is present. OK launches the
 * picker, and the result returns to the activity under REQUEST_USB_TREE.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.utils.DialogUtils;

public class DialogGrantUSBPermission extends DialogFragment {
    public static final String TAG = "grant_USB_permission_dialog";

    /**
     * Adding only when no fragment with this tag exists keeps a single copy.
     * commitAllowingStateLoss lets it run after the state is saved. Errors are swallowed.
     */
    public static void show(final FragmentManager fragmentManager) {
        try {
            if (fragmentManager != null) {
                Fragment fragmentChoose = fragmentManager
                        .findFragmentByTag(DialogGrantUSBPermission.TAG);
                if (fragmentChoose == null) {
                    final DialogGrantUSBPermission dialog = new DialogGrantUSBPermission();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(dialog, DialogGrantUSBPermission.TAG);
                    ft.commitAllowingStateLoss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        final View dialogWritePermission = View.inflate(getActivity(), R.layout.dialog_ask_usb_write_permission, null);

        final View rootLayout = dialogWritePermission.findViewById(R.id.root_layout);
        // Uses the light background color of the current Radiant theme.
        rootLayout.setBackgroundColor(Radiant.getInstance().backgroundColorLight());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_select_USB_drive)
                .setView(dialogWritePermission)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    // Started through the activity, so REQUEST_USB_TREE is
                                    // delivered to the activity's onActivityResult. A failure to
                                    // launch is only logged.
                                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    getActivity().startActivityForResult(intent, AbstractRadiantFragmentActivity.REQUEST_USB_TREE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
