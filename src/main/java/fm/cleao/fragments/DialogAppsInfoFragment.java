/*
 * Shows an alert dialog titled with the apps string, reporting a number of apps that is passed
 * through the fragment arguments. Because the number is stored as an argument, it is still there
 * when the fragment is recreated.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.R;
import fm.cleao.utils.DialogUtils;

public class DialogAppsInfoFragment extends DialogFragment implements DialogInterface.OnCancelListener {

    public static final String TAG = "apps_info_dialog";

    /**
     * Stores the count under "num_apps"; onCreateDialog falls back to 0 if that key is missing.
     */
    public static DialogAppsInfoFragment newInstance(final int numberOfApps) {
        DialogAppsInfoFragment dialog = new DialogAppsInfoFragment();
        Bundle args = new Bundle();
        args.putInt("num_apps", numberOfApps);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int numberOfApps = getArguments().getInt("num_apps", 0);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.dialog_apps_info, null);
        TextView tv_numApps = (TextView) rootView.findViewById(R.id.apps_info_number_textview);
        // Concatenating with "" turns the number into text; setText with a bare int would be taken
        // as a string resource id.
        tv_numApps.setText("" + numberOfApps);
        if (Radiant.getInstance().isDark()) {
            ((TextView) rootView.findViewById(R.id.apps_number)).setTextColor(Color.WHITE);
            tv_numApps.setTextColor(Color.WHITE);
        }

        // The positive button has no listener, so pressing OK just dismisses the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.apps).setView(rootView)
                .setPositiveButton(android.R.string.ok, null).create();

        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);

        // Sets the same rootView again, this time with zero spacing on every side.
        dialog.setView(rootView, 0, 0, 0, 0);
        return dialog;
    }

}
