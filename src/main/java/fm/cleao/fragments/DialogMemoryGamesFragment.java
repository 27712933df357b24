/*
 * Shows a promotional dialog whose title, body, button label and button link come from Firebase
 * Remote Config and are read each time the dialog is built. show adds the fragment through a
 * transaction, but only while the activity is neither finishing nor changing configuration.
 * onCreateDialog stores the link in btnUrl and routes both buttons to onClick. The action button
 * schedules a pending intent ten minutes ahead, logs an Answers event and opens the link; either
 * button then dismisses the dialog.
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

public class DialogMemoryGamesFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The tag string is the same one that DialogPromoGameFragment uses.
     */
    private static final String TAG = "DialogPromoGameFragment";

    private static final String MEMORY_GAME_PACKAGE_NAME = "com.memory.brain.training.games";
    private static final String EVENT_MESSAGE_GAME_DIALOG_CLICK = "clicks_on_game_dialog";
    private static final String TITLE_KEY = "memory_games_title";
    private static final String DESCRIPTION_KEY = "memory_games_description";
    private static final String PLAY_BUTTON_TITLE_KEY = "memory_games_play_button_title";
    private static final String PLAY_BUTTON_LINK_KEY = "memory_games_play_button_link";

    /**
     * Set in onCreateDialog from the remote link key and read in onClick, so it is null only
     * before the dialog has been built.
     */
    private String btnUrl;

    public static void show(Activity activity) {
        // Skipping a finishing or reconfiguring activity avoids adding the fragment to a host that
        // is about to go away.
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
            DialogMemoryGamesFragment fragment = new DialogMemoryGamesFragment();
            fragment.setArguments(new Bundle());
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(fragment, TAG).addToBackStack(null);
            // Committing with state loss allowed avoids an IllegalStateException when the activity
            // has already saved its state. In that case the added fragment is not part of the
            // saved state.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_action) {
            String gameName = getString(R.string.memory_games_text);
            // 10 * 60 * 1000 = 600000 ms, so the alarm fires ten minutes after the click.
            int delay = 10 * 60 * 1000;
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP is measured against wall-clock time, which is why currentTimeMillis is
            // used, and it wakes the device when it fires.
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + delay,
                    InstalledEventReceiver.pendingIntent(getActivity(), gameName, MEMORY_GAME_PACKAGE_NAME, true));

            // The attribute value joins the localized game name with the package name in
            // parentheses, as in "Name (package)".
            Answers.getInstance().logCustom(new CustomEvent(EVENT_MESSAGE_GAME_DIALOG_CLICK)
                    .putCustomAttribute("clicks", gameName + " (" + MEMORY_GAME_PACKAGE_NAME + ")"));
            if (btnUrl != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(btnUrl));
                // The intent is started only when some activity resolves it, which keeps
                // startActivity from throwing ActivityNotFoundException.
                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(i);
                }
            }
        }
        // This runs for any clicked view. The close button only dismisses, while the action button
        // dismisses after scheduling, logging and opening the link.
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        btnUrl = firebaseRemoteConfig.getString(PLAY_BUTTON_LINK_KEY);
        String inAppMessageTitle = firebaseRemoteConfig.getString(TITLE_KEY);
        String inAppMessageText = firebaseRemoteConfig.getString(DESCRIPTION_KEY);
        String btnTitle = firebaseRemoteConfig.getString(PLAY_BUTTON_TITLE_KEY);

        // A null parent with attachToRoot false leaves the root free for the Dialog to take
        // through setContentView below.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.custom_memory_games_dialog, null, false);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the layout's own background define the visible shape of
            // the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);
        TextView tvAction = (TextView) root.findViewById(R.id.tv_action);
        tvAction.setOnClickListener(this);
        TextView tvClose = (TextView) root.findViewById(R.id.tv_close);
        tvClose.setOnClickListener(this);

        tvAction.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.onboarding_dialog_background_green));

        // The typeface is loaded from the asset file on every dialog build and set on all four
        // text views.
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
