/*
 * Shows a promotional game dialog whose title, body, button label and link are fetched from
 * Firebase Remote Config every time the dialog is built. show adds the fragment through a
 * transaction, and only for an activity that is not finishing or reconfiguring. A click on the
 * action button sets a wake-up alarm ten minutes out with a pending intent from
 * InstalledEventReceiver. It also logs an Answers event and opens the remote link. Every click,
 * including on the close button, then dismisses the dialog.
 */
package fm.cleao.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fm.cleao.R;
import fm.cleao.receivers.InstalledEventReceiver;
import fm.cleao.utils.DialogUtils;

public class DialogPromoGameFragment extends DialogFragment implements View.OnClickListener {

    /**
     * This tag string is the same as the one DialogMemoryGamesFragment uses.
     */
    private static final String TAG = "DialogPromoGameFragment";

    private static final String SNOWBOARD_PACKAGE_NAME = "com.maplemedia.snowboardpartyaspen";
    private static final String EVENT_MESSAGE_GAME_DIALOG_CLICK = "clicks_on_game_dialog";
    private static final String TITLE_KEY = "snow_aspen_title";
    private static final String DESCRIPTION_KEY = "snow_aspen_description";
    private static final String PLAY_BUTTON_TITLE_KEY = "snow_aspen_play_button_title";
    private static final String PLAY_BUTTON_LINK_KEY = "snow_aspen_play_button_link";

    /**
     * Filled from the remote link key in onCreateDialog and used by onClick, so it is null only
     * until the dialog has been built.
     */
    private String btnUrl;

    public static void show(Activity activity) {
        // Fragments are not added to an activity that is finishing or in the middle of a
        // configuration change.
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
            DialogPromoGameFragment fragment = new DialogPromoGameFragment();
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(fragment, TAG).addToBackStack(null);
            // A commit that allows state loss does not throw after onSaveInstanceState, but the
            // fragment is then missing from the saved state.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_action) {
            String gameName = getString(R.string.snowboard_text);
            // 10 * 60 * 1000 = 600000 ms, a ten-minute delay after the click.
            int delay = 10 * 60 * 1000;
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes a wall-clock trigger time, hence currentTimeMillis plus the delay,
            // and wakes the device when it fires.
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delay,
                    InstalledEventReceiver.pendingIntent(getActivity(), gameName, SNOWBOARD_PACKAGE_NAME, true));

            // The logged value combines the localized game name and the package name, as in "Name
            // (package)".
            Answers.getInstance().logCustom(new CustomEvent(EVENT_MESSAGE_GAME_DIALOG_CLICK)
                    .putCustomAttribute("clicks", gameName + " (" + SNOWBOARD_PACKAGE_NAME + ")"));
            if (btnUrl != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(btnUrl));
                // The resolveActivity check skips startActivity when no app can open the link,
                // which avoids ActivityNotFoundException.
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(i);
                }
            }
        }
        // Runs for the close button as well, which does nothing else.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        btnUrl = firebaseRemoteConfig.getString(PLAY_BUTTON_LINK_KEY);
        String inAppMessageTitle = firebaseRemoteConfig.getString(TITLE_KEY);
        String inAppMessageText = firebaseRemoteConfig.getString(DESCRIPTION_KEY);
        String btnTitle = firebaseRemoteConfig.getString(PLAY_BUTTON_TITLE_KEY);

        // The root is inflated without a parent and handed to the Dialog through setContentView.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.custom_promo_game_dialog, null, false);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // With a transparent window, the layout's own background forms the visible edge of the
        // dialog.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);

        TextView tvAction = (TextView) root.findViewById(R.id.tv_action);
        tvAction.setOnClickListener(this);
        TextView tvClose = (TextView) root.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);

        tvAction.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.onboarding_dialog_background_green));

        // The asset typeface is created anew on each build and applied to the title, body and both
        // buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        TextView title = (TextView) root.findViewById(R.id.tv_title);
        TextView tvText = (TextView) root.findViewById(R.id.tv_body);
        title.setTypeface(font);
        tvText.setTypeface(font);
        tvAction.setTypeface(font);
        tvClose.setTypeface(font);

        title.setText(inAppMessageTitle);
        tvText.setText(inAppMessageText);
        tvAction.setText(btnTitle);

        return dialog;
    }
}
