/*
 * Asks the user to rate the app and reports which answer they chose. Rate now opens the market
 * page for the app's package and thanks the user. Later resets a stored open counter to zero, and
 * No does nothing beyond tracking. Each path, cancelling included, sends a "Rating" event through
 * trackEvent. trackEvent forwards the event only when the host activity is an
 * AbstractRadiantFragmentActivity.
 */
package fm.cleao.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Tools;

public class DialogRateUsFragment extends DialogFragment {

    public static final String TAG = "rate_us_dialog";

    public DialogRateUsFragment() {
    }

    public static DialogRateUsFragment newInstance() {
        return new DialogRateUsFragment();
    }

    /**
     * Errors while tracking are swallowed, so they never break the button handling; any other type
     * of host activity records nothing.
     */
    private void trackEvent(String category, String action) {
        try {
            if (getActivity() != null && getActivity() instanceof AbstractRadiantFragmentActivity) {
                ((AbstractRadiantFragmentActivity) getActivity()).trackEvent(category, action);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_rate_title)
                .setMessage(R.string.dialog_rate_message)
                .setPositiveButton(R.string.button_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The thank-you toast appears only if openMarket returns without
                            // throwing.
                            Tools.openMarket("fm.cleao", getActivity());
                            Toast.makeText(getActivity(), R.string.message_thank_you, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                        // Tracked outside the try, so the choice is recorded even when opening the
                        // market fails.
                        trackEvent("Rating", "Positive");
                    }
                })
                .setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Writing 0 restarts that counter. commit writes synchronously and
                            // returns only after the value is stored.
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .edit()
                                    .putInt("fm.cleao.android.PREF_OPENED_TIMES", 0)
                                    .commit();
                        } catch (Exception e) {
                        }
                        trackEvent("Rating", "Later");
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent("Rating", "No");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap counts as "Cancel", separate from the "No" button. The
                    // fragment takes the dialog's cancel listener over, so onCancel tracks it.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackEvent("Rating", "Cancel");
                    }
                })
                .create();
        DialogUtils.paintButtonsTextOnApiHeigher23(dialog);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        trackEvent("Rating", "Cancel");
    }
}
