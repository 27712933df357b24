/*
 * Shows the upgrade dialog, which offers a one-time pro upgrade and an ad-free subscription, and
 * starts the purchase the user picks. While the dialog is built it takes the billing service from
 * whichever of three known host activities opened it, then asks for each product type's price and
 * writes the prices into the button labels. A purchase click sets the Prefs ready-to-buy flag and
 * calls startPurchase, which either launches a Google Play buy intent or, for the secondary build
 * flavors, hands a PaymentRequest to the activity. Every click then dismisses the dialog, and
 * purchase results are delivered to the host activity rather than to this fragment.
 */
package fm.cleao.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import fm.cleao.BuildConfig;
import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AudioActivity;
import fm.cleao.activities.ChangeThemeActivity;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Utils;

import java.util.ArrayList;

import mp.PaymentRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUpgradeVersion extends DialogFragment implements View.OnClickListener{

    private static final String TAG = "UpgradeVersionDialog";

    /**
     * Billing binder borrowed from the host activity in onCreateDialog. It stays null for any
     * other host; then price lookups return null and Play purchases end in the error toast.
     */
    private IInAppBillingService mService;

    /**
     * Both product ids are sent with every price query whatever the billing type, and
     * getPurchasePrice reads only the first entry that comes back.
     */
    private static final ArrayList<String> skuList = new ArrayList<String>(){{
        add("android.clean.fm.premiumupgrade");
        add("android.clean.fm.adfreesubscription");
    }};


    /**
     * The dialog needs no input, so it gets an empty arguments bundle and is added under TAG.
     */
    public static void show(Activity activity) {
        DialogUpgradeVersion dialog = new DialogUpgradeVersion();
        dialog.setArguments(new Bundle());
        dialog.show(activity.getFragmentManager(), DialogUpgradeVersion.TAG);
    }

    /**
     * Launches through the host activity, so the result with request code 1234 arrives in that
     * activity's onActivityResult, not in this fragment.
     */
    protected final void makePayment(final PaymentRequest pr) {
        getActivity().startActivityForResult(pr.toIntent(getActivity()), 1234);
    }

    @Override
    public void onClick(View v) {
        // Every branch, close included, reaches dismiss(). A purchase has already been launched on
        // the activity by then.
        switch (v.getId()){
            case R.id.close_button:
                break;
            case R.id.remove_ads_button:
                Prefs.setReadyBuy(true, getActivity());
                startPurchase("android.clean.fm.adfreesubscription", "subs");
                break;
            case R.id.upgrade_to_pro_button:
                Prefs.setReadyBuy(true, getActivity());
                startPurchase("android.clean.fm.premiumupgrade", "inapp");
                break;
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because the Dialog created below becomes its container.
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.upgrade_dialog, null, false);
        ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
        TextView removeAdsButton = (TextView) view.findViewById(R.id.remove_ads_button);
        TextView upgradeToProButton = (TextView) view.findViewById(R.id.upgrade_to_pro_button);

        closeButton.setOnClickListener(this);
        upgradeToProButton.setOnClickListener(this);
        removeAdsButton.setOnClickListener(this);

        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(view);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        TextView themesTextView = (TextView) view.findViewById(R.id.themes);
        TextView mediaPlayerTextView = (TextView) view.findViewById(R.id.media_player);
        TextView cloudTextView = (TextView) view.findViewById(R.id.cloud);
        TextView removeAdsTextView = (TextView) view.findViewById(R.id.remove_ads);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
        titleTextView.setTypeface(typeface);
        themesTextView.setTypeface(typeface);
        mediaPlayerTextView.setTypeface(typeface);
        cloudTextView.setTypeface(typeface);
        removeAdsTextView.setTypeface(typeface);

        upgradeToProButton.setTypeface(typeface);
        removeAdsButton.setTypeface(typeface);

        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= 16)
            removeAdsButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.red_button));
        else
            removeAdsButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.red_button));

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own shapes show without the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Ad-free users see only the pro button, and it switches to the green_button_corner_bottom
        // drawable instead of its layout background.
        if (Prefs.isAdFree(getActivity())){
            removeAdsTextView.setVisibility(View.GONE);
            removeAdsButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 16)
                upgradeToProButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.green_button_corner_bottom));
            else
                upgradeToProButton.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.green_button_corner_bottom));
        }

        DialogUtils.hideDialogHeaderOnApiLower21(dialog);

        // The checks are independent, and only these three host types supply a service; mService
        // must be set before the price lookups below.
        if (getActivity() instanceof MainActivity){
            mService = ((MainActivity)getActivity()).getInAppBillingService();
        }
        if (getActivity() instanceof ChangeThemeActivity){
            mService = ((ChangeThemeActivity)getActivity()).getInAppBillingService();
        }
        if (getActivity() instanceof AudioActivity){
            mService = ((AudioActivity)getActivity()).getInAppBillingService();

        }

        // A null price keeps the label from the layout. For example, a subscription price of
        // "4.99" gives remove_ads_only, a newline, "4.99 ", then per_year.
        String priceMain = getPurchasePrice("inapp");
        if(priceMain != null){
            String text = getActivity().getString(R.string.upgrade_to_pro) + "\n" + priceMain;
            upgradeToProButton.setText(text);
        }
        String priceSubs = getPurchasePrice("subs");
        if(priceSubs != null){
            String text = getActivity().getString(R.string.remove_ads_only) + "\n" + priceSubs + " " +
                    getActivity().getString(R.string.per_year);
            removeAdsButton.setText(text);
        }

        return dialog;
    }

    /**
     * Makes a synchronous getSkuDetails call with billing API version 3, so onCreateDialog waits
     * for it. It returns the store-formatted "price" of the first detail entry when RESPONSE_CODE
     * is 0. A remote error, bad JSON, an empty list or a null mService (caught as
     * NullPointerException) all give null.
     */
    @Nullable
    private String getPurchasePrice(@NonNull String billingType) {
        Bundle skuDetailsQuery = new Bundle();
        skuDetailsQuery.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = mService.getSkuDetails(
                    3,
                    getActivity().getPackageName(),
                    billingType,
                    skuDetailsQuery);
            int response = skuDetails.getInt("RESPONSE_CODE");
            ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (response == 0 && !Utils.isEmptyList(detailsList)) {
                JSONObject jsonDetails = new JSONObject(detailsList.get(0));
                return jsonDetails.getString("price");
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        return null;
    }

    public void startPurchase(String billing_product_name, String billing_type) {
        // Secondary flavors go through PaymentRequest instead of Google Play billing
        if (!BuildConfig.FLAVOR.equals("secondary") && !BuildConfig.FLAVOR.equals("secondaryStaging")) {
            try {
                // Asks Play for a buy intent with no developer payload. Its BUY_INTENT is started
                // from the activity with request code 10001, so the host's onActivityResult gets
                // the outcome.
                Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                        billing_product_name, billing_type, null);
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                        10001, new Intent(),
                        Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));
            } catch (Exception e) {
                // Any failure here, such as a null service or a missing BUY_INTENT, only shows
                // this toast, and nothing is retried.
                Toast.makeText(getActivity(), R.string.message_purchase_error, Toast.LENGTH_LONG).show();
            }
        } else {
            // The premium upgrade id maps to the upgrade_to_pro label and type 1, and any other id
            // maps to remove_ads_only and type 2.
            String productName = billing_product_name.equals("android.clean.fm.premiumupgrade") ?
                    getString(R.string.upgrade_to_pro) : getString(R.string.remove_ads_only);
            int billingType = billing_product_name.equals("android.clean.fm.premiumupgrade") ?
                    1 : 2;
            PaymentRequest.PaymentRequestBuilder prb = new PaymentRequest.PaymentRequestBuilder();
            prb.setService("fake_id",
                    "fake_id")
                    .setDisplayString(productName)
                    .setProductName(billing_product_name)
                    .setType(billingType)
                    .setIcon(R.drawable.ic_launcher);
            makePayment(prb.build());
        }
    }
}
