/*
 * Decides when to show a dialog built from the custom_themes_dialog layout and builds it as a
 * plain framework Dialog. maybeShowDialog checks the activity state and stored Prefs values. When
 * they allow it, it records the version code and calls show. The dialog's two buttons either open
 * DialogUpgradeVersion or simply close it.
 */
package fm.cleao.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fm.cleao.R;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

public class DialogCustomTheme extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "CustomThemeDialog";

    public static void maybeShowDialog(final Activity activity) {
        // Returns early while the activity is finishing or being recreated for a configuration
        // change, so no fragment transaction is started at those moments.
        if (activity.isFinishing() || activity.isChangingConfigurations()) {
            return;
        }
        // With the stored version code equal to 352 and a launch count of 20, 20 % 10 is 0, so a
        // user who is neither kind of premium sees the dialog. A count of 21 gives 1, and nothing
        // is shown.
        int count = Prefs.getLaunchCount(activity);
        // show after a version change and on every tenth launch, for non-premium users only
        if ((Prefs.getSavedVersionCode(activity) != 352 || count % 10 == 0)
            && !Prefs.isPremiumNew(activity) && !Prefs.isPremium(activity)) {
            // The version code is saved each time the dialog is offered, before show runs.
            Prefs.saveVersionCode(activity);
            show(activity);
        }
    }

    public static void show(final Activity activity) {
        DialogCustomTheme dialog = new DialogCustomTheme();
        // An empty bundle is set so getArguments returns a bundle rather than null, including
        // after recreation.
        dialog.setArguments(new Bundle());
        dialog.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_button:
                // The upgrade dialog is shown while getActivity is still attached, and only then
                // is this one dismissed.
                DialogUpgradeVersion.show(getActivity());
                dismiss();
                break;
            case R.id.close_button:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_themes_dialog, null, false);
        view.findViewById(R.id.close_button).setOnClickListener(this);
        TextView button = (TextView) view.findViewById(R.id.download_button);
        button.setOnClickListener(this);

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);

        final TextView title = ((TextView) view.findViewById(R.id.title));
        final TextView message = ((TextView) view.findViewById(R.id.message));

        // The font is loaded from assets on each onCreateDialog call and applied to the title, the
        // message and the download button.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        title.setTypeface(face);
        message.setTypeface(face);
        button.setTypeface(face);

        button.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.classic_button));

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background lets only the drawn layout show, without the default
            // window frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        DialogUtils.hideDialogHeaderOnApiLower21(dialog);
        return dialog;
    }
}
