/*
 * Builds a sale dialog whose icon, title, message, button text and product id all come from
 * Firebase Remote Config, and starts a purchase when its action button is tapped. onCreateDialog
 * reads the config values into the views, stores the product id in mProductId and takes the
 * billing service from the host when it is a MainActivity. onClick then hands both to
 * startPurchase and dismisses the dialog, so onCreateDialog must have run first. startPurchase
 * picks the billing path from BuildConfig.BILLING_NAME, and both paths start their intent on the
 * host activity, so results arrive in the activity's onActivityResult with request code 10001 or
 * 1234.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import fm.cleao.BuildConfig;
import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

import mp.PaymentRequest;

public class DialogCustomizableUpgrade extends DialogFragment implements View.OnClickListener {

	private static final String TAG = "DialogCustomizableUpgrade";

	/**
	 * Remote Config key for the product to sell; it is public so other code can read the same key.
	 */
	public static final String FIREBASE_PRODUCT_ID_KEY = "sale_dialog_product_id";
	/**
	 * Set in onCreateDialog from Remote Config, and read by onClick when it calls startPurchase.
	 */
	private String mProductId;
	/**
	 * Assigned only when the host is a MainActivity. When it stays null, getBuyIntent throws and
	 * startPurchase's catch shows the error toast.
	 */
	private IInAppBillingService mService;

	public DialogCustomizableUpgrade() {
	}

	public static void show(Activity activity) {
		DialogCustomizableUpgrade instance = new DialogCustomizableUpgrade();
		// An empty bundle is enough because every displayed value is read from Remote Config, not
		// from arguments.
		instance.setArguments(new Bundle());
		instance.show(activity.getFragmentManager(), "DialogCustomizableUpgrade");
	}

	protected final void makePayment(PaymentRequest pr) {
		Intent intent = pr.toIntent(getActivity());
		// The intent is started on the activity, not the fragment, so request code 1234 reaches
		// the activity's onActivityResult.
		getActivity().startActivityForResult(intent, 1234);
	}

	@Override
	public void onClick(View v) {
		// Every id except tv_action falls into the default case and only dismisses. The action
		// button first sets the ready-to-buy flag and then starts the purchase.
		switch (v.getId()) {
			case R.id.close_button:
			default:
				break;
			case R.id.tv_action:
				Prefs.setReadyBuy(true, getActivity());
				startPurchase(mProductId, "inapp");
				break;
		}

		// Runs for every click, after startPurchase has already launched its intent.
		dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		String iconUrl = remoteConfig.getString("sale_dialog_icon");
		String titleText = remoteConfig.getString("sale_dialog_title");
		String messageText = remoteConfig.getString("sale_dialog_message");
		String buttonText = remoteConfig.getString("sale_dialog_btn_text");
		mProductId = remoteConfig.getString(DialogCustomizableUpgrade.FIREBASE_PRODUCT_ID_KEY);

		// Inflated without a parent because the Dialog below becomes the container through
		// setContentView.
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.customizable_upgrade_dialog, null, false);
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(rootView);
		Window window = dialog.getWindow();
		if (window != null) {
			// A transparent window background lets the layout's own shapes and rounded corners
			// show through.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		DialogUtils.hideDialogHeaderOnApiLower21(dialog);

		rootView.findViewById(R.id.iv_close_button).setOnClickListener(this);

		TextView actionTextView = (TextView) rootView.findViewById(R.id.tv_action);
		actionTextView.setOnClickListener(this);
		actionTextView.setBackgroundDrawable(
				ContextCompat.getDrawable(getActivity(), R.drawable.green_button_corner_bottom));

		TextView titleTextView = (TextView) rootView.findViewById(R.id.tv_title);
		TextView bodyTextView = (TextView) rootView.findViewById(R.id.tv_body);
		ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iv_icon);

		titleTextView.setText(titleText);
		bodyTextView.setText(messageText);
		actionTextView.setText(buttonText);
		// Picasso loads the icon only when a URL is configured; otherwise the image view keeps
		// whatever the layout defines.
		if (!TextUtils.isEmpty(iconUrl)) {
			Picasso.with(getActivity()).load(iconUrl).into(iconImageView);
		}
		// The bold font is loaded from assets each time the dialog is created and applied to all
		// three text views.
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/nunito_bold.ttf");
		titleTextView.setTypeface(tf);
		bodyTextView.setTypeface(tf);
		actionTextView.setTypeface(tf);

		// The billing service is fetched here, so a purchase tapped before the dialog is created
		// has no service.
		if(getActivity() instanceof  MainActivity){
			mService = ((MainActivity)getActivity()).getInAppBillingService();
		}

		return dialog;
	}


	/**
	 * Both callers in this class pass itemType "inapp". Flavors other than "secondary" and
	 * "secondaryStaging" use the in-app billing service with API version 3. Its BUY_INTENT
	 * PendingIntent is launched with request code 10001. Any exception, such as a null service or
	 * a missing intent, is caught and shows a long toast (length 1).
	 */
	public void startPurchase(String productName, final String itemType) {
		if (!BuildConfig.BILLING_NAME.equals("secondary") && !BuildConfig.BILLING_NAME.equals("secondaryStaging")) {
			try {
				PendingIntent pendingIntent;
				Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), productName, itemType, null);
				pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.message_purchase_error, 1).show();
			}
		} else {
			// In the two named flavors, a PaymentRequest is built with service ids, display text,
			// the product name, type 1 and the launcher icon. makePayment then starts it.
			PaymentRequest.PaymentRequestBuilder pr = new PaymentRequest.PaymentRequestBuilder();
			pr.setService("fake_id", "fake_id");
			pr.setDisplayString(getString(R.string.upgrade_to_pro));
			pr.setProductName(productName);
			pr.setType(1);
			pr.setIcon(R.drawable.ic_launcher);
			makePayment(pr.build());
		}

	}

}
