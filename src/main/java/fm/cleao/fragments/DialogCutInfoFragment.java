/*
 * Shows a help alert for the cut action with one OK button that only closes it.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import fm.cleao.R;
import fm.cleao.utils.DialogUtils;

/**
 * Dialog explaining how the cut action works.
 *
 */
public class DialogCutInfoFragment extends DialogFragment {

    /**
     * The tag identifying this dialog in the fragment manager.
     */
    public static final String TAG = "cut_info_dialog";

    /**
     * Returns a new instance of this dialog.
     */
    public static DialogCutInfoFragment newInstance() {
        // Takes no arguments, so there is nothing to restore after recreation.
        return new DialogCutInfoFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_cut)
                .setMessage(R.string.dialog_help_cut_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty listener still closes the dialog, because AlertDialog buttons
                    // dismiss by default.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .create();
        // Button text colouring is applied to the created dialog before it is returned.
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }
}
