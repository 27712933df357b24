/*
 * Asks the user to pick the SD card through the system folder-tree picker so the app can be given
 * write access. show() adds the dialog only if none with its tag is already present. OK starts the
 * picker for a result that goes to the activity under REQUEST_SD_CARD_TREE.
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

public class DialogGrantSDCardPermission extends DialogFragment implements DialogInterface.OnCancelListener {
    public static final String TAG = "grant_SD_card_permission_dialog";

    /**
     * The tag lookup prevents a second copy when show is called again. commitAllowingStateLoss
     * lets this run even after the activity has saved its state. Any failure is ignored, so the
     * dialog is simply not shown.
     */
    public static void show(final FragmentManager fragmentManager) {
        try {
            if (fragmentManager != null) {
                Fragment fragmentChoose = fragmentManager
                        .findFragmentByTag(DialogGrantSDCardPermission.TAG);
                if (fragmentChoose == null) {
                    final DialogGrantSDCardPermission dialog = new DialogGrantSDCardPermission();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(dialog, DialogGrantSDCardPermission.TAG);
                    ft.commitAllowingStateLoss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle icicle) {
        final View dialogWritePermission = View.inflate(getActivity(), R.layout.dialog_ask_write_permission, null);

        final View rootLayout = dialogWritePermission.findViewById(R.id.root_layout);
        // Paints the layout with the light background color from the current Radiant theme.
        rootLayout.setBackgroundColor(Radiant.getInstance().backgroundColorLight());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_select_sd_card)
                .setView(dialogWritePermission)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                try {
                                    // OPEN_DOCUMENT_TREE opens the Storage Access Framework folder
                                    // picker. It is started from the activity, so the result
                                    // arrives in the activity's onActivityResult rather than in
                                    // this fragment.
                                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                    getActivity().startActivityForResult(intent, AbstractRadiantFragmentActivity.REQUEST_SD_CARD_TREE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
