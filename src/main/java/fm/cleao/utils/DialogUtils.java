package fm.cleao.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.jrummyapps.android.radiant.Radiant;

public class DialogUtils {
    /**
     * This method hides header views that sets as Gone on a dialog.
     * The views are mostly visible from API lower than Lollipop.
     *
     * @param dialog The dialog to check for header views
     */
    public static void hideDialogHeaderOnApiLower21(@NonNull final Dialog dialog) {
        // Before Lollipop, dialogs show an android title and divider even with no title set; these
        // are hidden by their framework ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            hideDialogViewByAndroidId(dialog, "titleDivider");
            hideDialogViewByAndroidId(dialog, "title");
        }
    }

    /**
     * Hides the dialog view with the specified id name
     *
     * @param dialog The dialog to search for the views
     * @param viewIdName A unique view id name to identify the view. The view is case sensitive
     */
    public static void hideDialogViewByAndroidId(@NonNull final Dialog dialog, @NonNull final String viewIdName) {
        // getIdentifier returns 0 for an unknown name, findViewById then gives null, and the view
        // is skipped.
        final int resId = dialog.getContext().getResources().getIdentifier(viewIdName, "id", "android");
        final View view = dialog.findViewById(resId);

        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Only above API 23 (M) is the accent color applied, at show time, because buttons do not
     * exist until the dialog is shown.
     */
    public static void paintButtonsTextOnApiHeigher23(@NonNull final AlertDialog dialog) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            // This replaces any OnShowListener set earlier on the dialog.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                    final Radiant radiant = Radiant.getInstance();
                    final int color = radiant.accentColor();

                    // A button missing from the dialog is null and is skipped.
                    if (positiveButton != null) {
                        positiveButton.setTextColor(color);
                    }

                    if (negativeButton != null) {
                        negativeButton.setTextColor(color);
                    }

                    if (neutralButton != null) {
                        neutralButton.setTextColor(color);
                    }
                }
            });
        }
    }
}
