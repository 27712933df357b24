/*
 * Decides from Remote Config and stored preferences whether to show a promotional dialog, then
 * builds that dialog from a custom layout. maybeShowDialog reads a comma-separated list of launch
 * counts and a download link. It shows the dialog only to users who are not premium under either
 * check and whose current launch count is in that list. The link is kept in a static field, which
 * the download button reads in onClick before dismissing.
 */
package fm.cleao.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fm.cleao.R;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

public class DialogPromoFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "PromoDialogFragment";

    /**
     * Static and assigned only in maybeShowDialog. A dialog opened through show alone therefore
     * uses the link from the last maybeShowDialog call, or null if none ran.
     */
    private static String link;

    public static void maybeShowDialog(Activity activity) {
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
            int[] launchCounts = {0};
            String value = FirebaseRemoteConfig.getInstance().getString("show_classic_dialog");
            link = FirebaseRemoteConfig.getInstance().getString("download_now_link");
            try {
                // Example: "3,10,25" parses to [3,10,25]. The array is reallocated before parsing,
                // so an entry that fails to parse stops the loop and leaves it and every later
                // slot at 0; "3,x,25" gives [3,0,0].
                String[] strArray = value.split(",");
                launchCounts = new int[strArray.length];
                for (int i = 0; i < launchCounts.length; i++) {
                    launchCounts[i] = Integer.parseInt(strArray[i]);
                }
            } catch (Exception ignored) {
            }
            // With [3,10,25], a launch count of 10 shows the dialog and a count of 11 does not.
            int launchCount = Prefs.getLaunchCount(activity);
            if (!Prefs.isPremium(activity) && !Prefs.isPremiumNew(activity)) {
                if (contains(launchCounts, launchCount)) {
                    show(activity);
                }
            }
        }
    }

    private static boolean contains(int[] sourceArray, int value) {
        // A null or empty array never matches.
        if (sourceArray == null || sourceArray.length == 0) {
            return false;
        }
        for (int anArray : sourceArray) {
            if (anArray == value) {
                return true;
            }
        }
        return false;
    }

    public static void show(Activity activity) {
        DialogPromoFragment fragment = new DialogPromoFragment();
        fragment.setArguments(new Bundle());
        fragment.show(activity.getFragmentManager(), TAG);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked id matches no case and leaves the dialog open.
        switch (v.getId()) {
            case (R.id.close_button):
                dismiss();
                break;
            case (R.id.download_classic_button):
                if (link != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(link));
                    // Only a resolvable intent is started, so a link that no app can handle just
                    // closes the dialog.
                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    }
                }
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A null parent with attachToRoot false, since the Dialog receives the root through
        // setContentView.
        View root = inflater.inflate(R.layout.classic_dialog, null, false);

        (root.findViewById(R.id.close_button)).setOnClickListener(this);

        TextView downloadClassicButton = (TextView) root.findViewById(R.id.download_classic_button);
        downloadClassicButton.setOnClickListener(this);

        downloadClassicButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.bg_download_green));

        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(root);

        TextView title = (TextView) root.findViewById(R.id.title);
        TextView themes = (TextView) root.findViewById(R.id.themes);
        TextView multiWindow = (TextView) root.findViewById(R.id.multi_window);
        TextView customLayout = (TextView) root.findViewById(R.id.custom_layout);
        TextView cloud = (TextView) root.findViewById(R.id.cloud);
        TextView mediaPlayer = (TextView) root.findViewById(R.id.media_player);

        // One asset typeface is loaded per build and set on the title, the five feature labels and
        // the download button.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");

        title.setTypeface(font);
        themes.setTypeface(font);
        multiWindow.setTypeface(font);
        customLayout.setTypeface(font);
        cloud.setTypeface(font);
        mediaPlayer.setTypeface(font);
        downloadClassicButton.setTypeface(font);

        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background leaves only the layout's own drawn background
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);
        return dialog;
    }
}
