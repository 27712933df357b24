/*
 * Runs an in-app payment as a chain of managed dialogs drawn over a translucent window, and
 * returns the outcome to the caller as result extras. onCreate reads product, price and
 * credentials from the launching intent, saved state or retained instance, then binds to
 * MpService. Once the binding connects and no service info is held, a worker thread validates the
 * configuration and a main-thread post starts the fetcher. The fetch callbacks either show the
 * payment dialog, go straight to processing, or fall back to a widget dialog built around a
 * placeholder payment. Button and link listeners move between dialog ids, and each path calls
 * refreshPayment before submitPayment hands the payment to the service. The service answers
 * through onPaymentResult or onActionDialog, and finish records the UI finish key in shared
 * preferences.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import mp.lib.BackKeyListener;
import mp.lib.BundleActionDialog;
import mp.lib.CardState;
import mp.lib.DatabaseHelper;
import mp.lib.DeviceUtils;
import mp.lib.EditorCompat;
import mp.lib.Logger;
import mp.lib.Resources2;
import mp.lib.ServiceException;
import mp.lib.model.BundleVersions;
import mp.lib.model.NetworkInfo2;
import mp.lib.model.Payment;
import mp.lib.model.PaymentNotifier;
import mp.lib.model.PendingStatus;
import mp.lib.model.PricePoint;
import mp.lib.model.ServiceFetcher;
import mp.lib.model.ServiceFetcherImpl;
import mp.lib.model.ServiceInfo;
import mp.lib.model.Widget;
import mp.lib.ui.ActionDialog;
import mp.lib.ui.ChoiceAdapter;
import mp.lib.ui.CustomDialogColours;
import mp.lib.ui.DialogStyle;
import mp.lib.ui.UrlActionListener;
import mp.lib.ui.ViewIds;

public class MpActivity extends Activity implements PaymentNotifier.Listener, ServiceFetcherImpl.Callback {

	/**
	 * Shared by all instances and incremented once per onCreate, so each new activity gets a
	 * distinct index unless a retained state restores the previous one.
	 */
	private static int instanceCounter = 1;
	
	/**
	 * One listener instance is attached to every managed dialog and is also consulted first by
	 * onKeyDown.
	 */
	static final DialogInterface.OnKeyListener backKeyListener = new BackKeyListener();

	/**
	 * Intent extra keys read in onCreate and onCreateDialog; a missing icon id reads as -1, which
	 * selects the built-in cart drawable instead of the caller's resource.
	 */
	public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
	public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";

	// get from intent
	public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
	public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
	public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
	public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
	public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
	public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";
	public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";
	public static final String EXTRA_DIALOG_COLOURS = "com.fortumo.android.extra.DIALOG_COLOURS";

	// result extras
	public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
	/**
	 * Result extra keys written by cancelPayment, finishWithResult and onPaymentResult; the
	 * billing status carries 0 on cancel and otherwise the payment status reported to
	 * onPaymentResult.
	 */
	public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
	public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
	public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
	public static final String RESULT_PRODUCT_TYPE = "com.fortumo.android.result.PRODUCT_TYPE";
	public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
	public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
	public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
	public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
	public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
	public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";

	/**
	 * Used both as an intent extra and as the saved-state key, so a restored value replaces the
	 * one read from the intent.
	 */
	public static final String EXTRA_MSISDN = "com.fortumo.android.extra.MSISDN";

	/**
	 * Defaults to 1.0; price points are rescaled only when the value differs from 1.0.
	 */
	private double creditsMultiplier;
	/**
	 * Created by checkConfig or taken over from a retained state; its callback is cleared in
	 * releaseService and onDestroy so a dead activity gets no results.
	 */
	ServiceFetcher fetcher;

	ServiceInfo serviceInfo;
	/**
	 * Null until refreshPayment or createPayment builds one; kept across configuration changes
	 * through RetainedState.
	 */
	Payment payment = null;
	private String priceAmount;
	private String priceCurrency;
	String serviceId;
	/**
	 * Value 1 triggers the already-purchased check before fetching and is refused when the service
	 * sells virtual credits.
	 */
	int productType;
	String productName;
	String appSecret;
	String displayString;

	/**
	 * Builds every custom dialog with the colours passed in the intent; features set on it affect
	 * dialogs created afterwards.
	 */
	private DialogStyle dialogFactory;
	/**
	 * Created on the UI thread in onCreate, so posted runnables (processing text, delayed submit)
	 * run on the main thread.
	 */
	private Handler handler;
	private int instanceIndex;
	/**
	 * Filled lazily on the first scheduleProcessingText call.
	 */
	private String[] processingStrings;

	/**
	 * Error code of the last failed fetch, handed to the widget dialog; reset to 0 on success and
	 * restored from saved state.
	 */
	private int fetchError = 0;

	/**
	 * Set by the service through onActionDialog or rebuilt from a saved bundle; shown as dialog id
	 * 1.
	 */
	ActionDialog actionDialog;
	/**
	 * When non-null, finish stores true under this key, and aborting from the processing or action
	 * dialog leaves finishReported unchanged.
	 */
	String uiFinishKey;
	String msisdn;

	/**
	 * Index into the service's price list. It is used by refreshPayment, by the payment dialog and
	 * by the credit chooser.
	 */
	int creditPointIndex = 0;

	// states
	volatile boolean isFetching = false;
	/**
	 * Null until onServiceConnected and again after releaseService; refreshPayment and
	 * submitPayment do nothing while it is null.
	 */
	MpService mpService;

	/**
	 * Guards cancelPayment so the cancellation notification is sent at most once.
	 */
	boolean finishReported = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for the translucent no-title style to apply
		// to this window.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xC1000000));
		super.onCreate(savedInstanceState);

		// Analytics must be initialised before the setProperty and logEvent calls that follow.
		Analytics2.init(this);
		
		instanceIndex = instanceCounter++;
		
		try {
			// The colour parcel is optional in the intent and is passed to the dialog style as
			// read.
			CustomDialogColours colours = getIntent().getParcelableExtra(MpActivity.EXTRA_DIALOG_COLOURS);
			dialogFactory = new DialogStyle(this, colours);
			
			handler = new Handler();

			// A display string from saved state wins; the intent value is used only when none was
			// saved.
			if (savedInstanceState != null) {
				displayString = savedInstanceState.getString(MpActivity.EXTRA_DISPLAY_STRING);
			}
			if (displayString == null) {
				displayString = getIntent().getStringExtra(MpActivity.EXTRA_DISPLAY_STRING);
			}

			priceAmount = getIntent().getStringExtra(MpActivity.EXTRA_PRICE_AMOUNT);
			priceCurrency = getIntent().getStringExtra(MpActivity.EXTRA_PRICE_CURRENCY);
			productName = getIntent().getStringExtra(MpActivity.EXTRA_PRODUCT_NAME);
			productType = getIntent().getIntExtra(MpActivity.EXTRA_PRODUCT_TYPE, 0);

			// With no extra the multiplier is 1.0, which onServiceFetchSuccess treats as no
			// scaling.
			creditsMultiplier = getIntent().getDoubleExtra(MpActivity.EXTRA_CREDITS_MULT, 1.0);
			
			uiFinishKey = getIntent().getStringExtra(MpActivity.EXTRA_UI_FINISH_KEY);

			// The intent value is preferred, then the device number if it is non-empty; a saved
			// state below replaces both, even with null.
			msisdn = getIntent().getStringExtra(EXTRA_MSISDN);
			if (msisdn == null) {
				String deviceMsisdn = DeviceUtils.getMsisdn(this);
				if (!TextUtils.isEmpty(deviceMsisdn)) {
					msisdn = deviceMsisdn;
				}
			}

			// After process death the fetch flag, error code, credentials, service info, credit
			// index and action dialog come back from the bundle.
			if (savedInstanceState != null) {
				isFetching = savedInstanceState.getBoolean("com.fortumo.android.key.FETCHING");
				fetchError = savedInstanceState.getInt("com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
				serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
				appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);
				msisdn = savedInstanceState.getString(EXTRA_MSISDN);
				Bundle b = savedInstanceState.getBundle("com.fortumo.android.bundle.SERVICE");
				if (b != null) {
					serviceInfo = new ServiceInfo(this, b);
				}
				
				// A missing key yields 0, the first price point.
				creditPointIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
				
				// The action dialog is rebuilt from its own bundle so dialog 1 can be recreated
				// after a restart.
				Bundle abds = savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
				if (abds != null) {
					actionDialog = new BundleActionDialog(abds);
				}
			}
						
			// These properties are attached to later analytics events.
			Analytics2.setProperty("product name", productName);
			Analytics2.setProperty("product type", productType);
			Analytics2.setProperty("price amount", priceAmount);
			Analytics2.setProperty("price currency", priceCurrency);
			Analytics2.setProperty("display string", displayString);
			Analytics2.setProperty("multiplier", Double.toString(creditsMultiplier));

			// BIND_AUTO_CREATE starts the service if needed; the fetch itself only begins in
			// onServiceConnected.
			Intent serviceIntent = new Intent(MpActivity.this, MpService.class);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
			// After a configuration change the old fetcher and payment are reused, and the
			// fetcher's callback is redirected to this instance so results reach the visible
			// activity.
			Object lastInstance = getLastNonConfigurationInstance();
			if (lastInstance != null && lastInstance instanceof RetainedState) {
				RetainedState s = (RetainedState) lastInstance;
				// reuse serviceFetcher and message
				if (s.serviceFetcher != null) {
					fetcher = s.serviceFetcher;
					// Without this call a fetch result would go to the destroyed activity.
					fetcher.setCallback(this);
				}
				payment = s.payment;
				instanceIndex = s.instanceNumber;
			} else {
				// start a fresh fetch
				isFetching = false;

				// Credentials come from the intent only on a fresh start; on a configuration
				// change they keep the saved-state values.
				serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
				appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
				
			}

		} catch (Exception e) {
			// Any setup failure ends the flow through onPaymentResult; with no payment the status
			// is 0 and the activity cancels.
			Logger.e(e);
			onPaymentResult(payment);
		}
		
		WebView webView = new WebView(this);
		webView.getSettings().getUserAgentString();
		
		// With no service info yet, the loading dialog (id 0) stays up until a fetch callback
		// removes it.
		if (serviceInfo == null) {
			// loading dialog
			showDialog(0);
		}
	}

	/**
	 * Dialog ids: 0 loading, 1 service action, 2 payment, 3 processing, 4 info, 5 terms, 6 credit
	 * choice, 7 confirmation, 8 pending, 9 failed, 13 widget, 16 card state. Each dialog is built
	 * once and reused until removeDialog is called for that id.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			// fetching
			dialog = dialogFactory.createProgressDialog(Resources2.getString(MpActivity.this, "loading", new String[0]));
			// Cancelling the loading dialog abandons the whole payment.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelPayment();
					Analytics2.logEvent("Fetching canceled");
				}
			});
		} else if (id == 2) {
			// ask for permission ("Buy it now")...
			dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", serviceInfo.getFooterText());
			
			Drawable icon;
			// The caller's drawable is used only when the extra is present; -1 is the sentinel for
			// absent.
			int iconResource = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
			if (iconResource != -1) {
				icon = getResources().getDrawable(iconResource);
				Analytics2.setProperty("custom icon", true);
			} else {
				icon = Resources2.getDrawable(this, "cart");
				Analytics2.setProperty("custom icon", false);
			}
			
			// Payment dialog buttons are routed by acceptListener.
			dialog = dialogFactory.createPaymentDialog(displayString, icon, acceptListener);
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelPayment();
					Analytics2.logEvent("Payment canceled", eventParams());
				}
			});
		} else if (id == 4) {
			// help dialog
			View.OnClickListener helpListener = new View.OnClickListener() {
				@Override
				public void onClick(View dialogButton) {
					// The info dialog is dismissed before routing, so each branch shows exactly
					// one follow-up dialog.
					dismissDialog(4);
					final int id = dialogButton.getId();
					// Accept goes to confirmation (7) when the service demands it; otherwise
					// processing is shown, then refreshPayment builds the payment before
					// submitPayment sends it.
					if (id == ViewIds.ACCEPT_BUTTON.getId()) {
						if (serviceInfo.requiresConfirmation()) {
							showDialog(7);// payment confirmation
						} else {
							showDialog(3);
							refreshPayment();
							submitPayment();
						}
					} else if (id == ViewIds.NEUTRAL_BUTTON.getId()) {
						// show terms and conditions
						showDialog(5);
					}
				}
			};
			// Three label slots: accept or subscribe, terms, and a null third slot.
			String[] buttonLabels = new String[] { serviceInfo.isSubscription() ? Resources2.getString(MpActivity.this, "subscribe", new String[0])
					: Resources2.getString(MpActivity.this, "accept_and_buy", new String[0]), Resources2.getString(MpActivity.this, "terms_and_conditions", new String[0]),
					null };

			final String language = Resources2.getLocale(this).getLanguage();
			
			String infoDesc = serviceInfo.getLocalizedInfoText();
			// English keeps the base info text; other languages use the localized text unless it
			// is null. For example, with language "de", localized "X" and base "Y", the title is
			// "X"; with localized null it becomes "Y".
			String infoTitle = serviceInfo.getInfoText() != null && (infoDesc == null || "en".equals(language)) ? serviceInfo.getInfoText() : infoDesc;
			dialog = dialogFactory.createButtonDialog(infoTitle, buttonLabels, helpListener);
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Backing out of info returns to the payment dialog rather than ending the
					// flow.
					showDialog(2); // show original dialog
				}
			});
		} else if (id == 3) {
			// processing dialog
			dialog = dialogFactory.createProgressDialog(Resources2.getString(MpActivity.this, "processing1", new String[0]));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With a live payment and service, the abort goes through the service; when
					// there is no UI finish key, finishReported is set so cancelPayment will not
					// notify again.
					if (payment != null && mpService != null) {
						if (uiFinishKey == null) {
							finishReported = true;
						}
						mpService.abortPayment(payment);
					} else {
						cancelPayment();
					}
					if (payment != null) {
						Map<String, String> p = new Hashtable<String, String>();
						// Elapsed time is reported in whole seconds; 12500 ms since creation gives
						// 12.
						p.put("time", String.valueOf((System.currentTimeMillis() - payment.getCreatedTime()) / 1000L));
						p.put("Double opt-in", Boolean.toString(payment.getDoubleOptIn() != 0));
						p.put("service id", serviceId);
						Analytics2.logEvent("Purchase canceled", p);
					}
				}
			});
			// Starts the timed rotation of the waiting text while this dialog is visible.
			scheduleProcessingText(dialog, 0);
		} else if (id == 7) {
			// real payment confirmation dialog
			String[] buttonLabels = new String[] { Resources2.getString(MpActivity.this, "ok", new String[0]), null, Resources2.getString(MpActivity.this, "no", new String[0]) };

			// The confirmation message is preferred, with the confirmation text as fallback when
			// it is empty.
			String confirmationDesc = serviceInfo.getConfirmationMessage();
			if (TextUtils.isEmpty(confirmationDesc)) {
				confirmationDesc = serviceInfo.getConfirmationText();
			}
			WebView confirmationWebView = new WebView(this);
			confirmationWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			// A transparent background lets the dialog's own colour show through the WebView.
			confirmationWebView.setBackgroundColor(0);
			
			if (confirmationDesc != null) {
				int primaryTextColor = getResources().getColor(android.R.color.primary_text_dark); 
				// The HTML is wrapped in a div coloured with the platform's primary dark text
				// colour, so a colour with components 255, 255, 255 yields rgb(255,255,255).
				confirmationWebView.loadDataWithBaseURL("",
				"<div style=\"color: rgb(" + Color.red(primaryTextColor)
						+ "," + Color.green(primaryTextColor) + "," + Color.blue(primaryTextColor)
						+ ")\">" + confirmationDesc + "</div>",
						"text/html", "UTF-8", "");
			}
			confirmationWebView.setWebViewClient(new WebViewClient() {
			    public boolean shouldOverrideUrlLoading(WebView view, String url)
			    {
			    	// The terms link opens the terms dialog with -1 as its back target, which
			    	// leaves it without buttons. Returning false lets the WebView also load the
			    	// URL.
			    	if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
			    		Dialog termsDialog = createAcceptDialog(-1);
			    		termsDialog.setOnKeyListener(MpActivity.backKeyListener);
			    		termsDialog.show();
			    	}
			    	return false;
			    }
			});
			FrameLayout frame = new FrameLayout(this);
			// The minimum width of 260 dp keeps short messages from collapsing the dialog.
			confirmationWebView.setMinimumWidth(Resources2.dpToPx(this, 260.0F));
			frame.addView(confirmationWebView);
			dialog = dialogFactory.createViewDialog(buttonLabels, frame,
											confirmListener);
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelPayment();
					Analytics2.logEvent("Payment canceled", eventParams());
				}
			});
			// This runs only when the dialog is first built, not on every later showDialog(7).
			Analytics2.logEvent("Confirmation dialog displayed", eventParams());
		} else if (id == 5) {
			// Terms opened from the info dialog return to the info dialog (id 4) on cancel.
			dialog = createAcceptDialog(4);
		} else if (id == 6) {
			// choose different credit value
			int priceCount = serviceInfo.getPriceCount();
			// Parallel arrays feed the adapter: credit labels and price labels at the same index.
			String[] items = new String[priceCount];
			String[] prices = new String[priceCount];
			for (int index = 0; index < priceCount; index++) {
				PricePoint p = serviceInfo.getPrice(index);
				items[index] = p.getCreditLabel();
				prices[index] = p.getPriceLabel();
			}
			// The initial selection is the second-to-last price point; 5 prices select index 3,
			// and 1 price selects 0.
			int selectedIndex = Math.max(0, serviceInfo.getPriceCount() - 2);
			ChoiceAdapter choiceAdapter = new ChoiceAdapter(this, items, prices);
			dialog = new AlertDialog.Builder(this).setSingleChoiceItems(choiceAdapter, selectedIndex, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> p = eventParams();
					p.put("tc", Integer.toString(which));
					// The direction is the signed step from the previous choice; moving from index
					// 3 to 1 logs -2.
					p.put("direction", Integer.toString(which - creditPointIndex));
					Analytics2.logEvent("Virtual Credits Price Changed", p);
					creditPointIndex = which;
					dialog.dismiss();
					showDialog(2);
				}
			}).setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showDialog(2);
				}
			}).create();
			// The window feature is requested before the dialog is shown, which is when the
			// platform accepts it.
			dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		} else if (id == 8) {
			// payment pending

			String message = null;
			if (serviceInfo != null) {
				// The localized pending message is preferred, then the plain one, then the
				// built-in payment_pending string.
				message = serviceInfo.getLocalizedPendingMessage();
				if (TextUtils.isEmpty(message)) {
					message = serviceInfo.getPendingMessage();
				}
			}
			
			dialog = createErrorDialog(TextUtils.isEmpty(message) ? Resources2.getString(this, "payment_pending", new String[0]) : message);
		} else if (id == 9) {
			// payment failed
			dialog = createErrorDialog(Resources2.getString(this, "payment_failed", new String[0]));
		} else if (id == 1) {
			// Without an action dialog nothing is built here and the id falls through to super.
			if (actionDialog != null) {
				dialog = actionDialog.createDialog(this, dialogFactory);
			}
		} else if (id == 13) {
			// The widget needs a payment; without one the flow is cancelled instead.
			if (payment == null) {
				cancelPayment();
			} else {
				dialog = Widget.createDialog(this, payment, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchError, msisdn);
			}
		} else if (id == 16) {
			dialog = createStateDialog();
		}

		// All custom dialogs share the back-key handling, ignore outside touches, and resize for
		// the soft keyboard.
		if (dialog != null) {
			dialog.setOnKeyListener(backKeyListener);
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * keyToRemove is the dialog id shown again when the terms dialog is cancelled; -1 marks a
	 * terms dialog opened from a link, and that dialog gets no button labels.
	 */
	private Dialog createAcceptDialog(final int keyToRemove) {
		View.OnClickListener termsListener = new View.OnClickListener() {
			@Override
			public void onClick(View dialogButton) {
				dismissDialog(5);
				final int id = dialogButton.getId();
				if (id == ViewIds.ACCEPT_BUTTON.getId()) {
					// The payment skips the confirmation dialog only when both the confirmation
					// text and the confirmation message are empty.
					if (TextUtils.isEmpty(serviceInfo.getConfirmationText()) && TextUtils.isEmpty(serviceInfo.getConfirmationMessage())) {
						showDialog(3);
						refreshPayment();
						submitPayment();
					} else {
						// payment confirmation
						showDialog(7);
					}
				} else if (id == ViewIds.NEGATIVE_BUTTON.getId()) {
					// cancel, back to info
					showDialog(4);
				}
			}
		};
		String[] labelsTerms = new String[] { Resources2.getString(MpActivity.this, "accept_and_buy", new String[0]), null, null };
		
		// With -1 every label slot is null.
		if (keyToRemove == -1) {
			labelsTerms = new String[] { null, null, null };
		}
		final String language = Resources2.getLocale(this).getLanguage();
		
		String infoDesc = serviceInfo.getLocalizedTermsText();
		// The title uses the same language rule as the info dialog: English keeps the base text,
		// and other languages prefer the localized text.
		String infoTitle = serviceInfo.getTermsText() != null && (infoDesc == null || "en".equals(language)) ? serviceInfo.getTermsText() : infoDesc;
		Dialog dialog = dialogFactory.createButtonDialog(infoTitle, labelsTerms, termsListener);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				showDialog(keyToRemove); // show on previous dialog
			}
		});
		// Subscriptions relabel the accept button after the dialog is built.
		if (serviceInfo.isSubscription()) {
			Button acceptButton = (Button) dialog.findViewById(ViewIds.ACCEPT_BUTTON.getId());
			acceptButton.setText(Resources2.getString(MpActivity.this, "subscribe", new String[0]));
		}
		return dialog;
	}

	/**
	 * Builds a single-choice list whose first entry means "not available", followed by every card
	 * state. The current choice is read from and written to the action dialog's "__state__"
	 * parameter.
	 */
	private Dialog createStateDialog() {
		CardState[] states = CardState.getAll();
		
		String selectedItem = null;
		if (actionDialog != null) {
			selectedItem = (String) actionDialog.getParams().get("__state__");
		}
		
		String[] items = new String[states.length + 1];
		String[] prices = new String[states.length + 1];
		
		items[0] = Resources2.getString(this, "cc_card_state_na", new String[0]);
		
		int selectedIndex = -1;
		for (int i = 0, j = states.length; i < j; i++) {
			CardState state = states[i];
			// Names are shown with only the first letter upper case; "aBC" becomes "Abc".
			items[i + 1] = state.name.substring(0, 1).toUpperCase() + state.name.substring(1).toLowerCase();
			// The first state whose code matches case-insensitively is selected; the +1 offset
			// skips the "not available" entry.
			if (selectedIndex == -1 && selectedItem != null && selectedItem.equalsIgnoreCase(states[i].code)) {
				selectedIndex = i + 1;
			}
		}
		
		// An empty stored value selects entry 0; a null value leaves -1, which means no item is
		// checked.
		if (selectedIndex == -1 && selectedItem != null && selectedItem.equals("")) {
			selectedIndex = 0;
		}
		
		ChoiceAdapter choiceAdapter = new ChoiceAdapter(this, items, prices);
		Dialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(choiceAdapter, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (actionDialog != null) {
					// This mirrors the lookup above: entry 0 stores an empty string, and entry n
					// stores the code of state n-1.
					actionDialog.getParams().put("__state__", which > 0 ? CardState.getAll()[which - 1].code : "");
				}
			}
		}).setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Removing the dialog on cancel means the next showDialog(16) rebuilds it with the
				// current selection.
				removeDialog(16);
			}
		}).create();
		dialog.getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		
		return dialog;
	}	
	
	/**
	 * Both OK and cancel finish the activity, so pending and failed states end here.
	 */
	private Dialog createErrorDialog(String messageString) {
		// information dialog
		final View.OnClickListener okListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		};
		Dialog dialog = dialogFactory.createMessageDialog(messageString, okListener);
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return dialog;
	}

	/**
	 * Every 5 s the waiting text advances: index 0 shows processing2 at 5 s, index 1 shows
	 * processing3 at 10 s, and the chain stops once index reaches 2 or the dialog is hidden.
	 */
	private void scheduleProcessingText(final Dialog dialog, final int index) {
		if (processingStrings == null) {
			processingStrings = new String[] { Resources2.getString(MpActivity.this, "processing2", new String[0]), Resources2.getString(MpActivity.this, "processing3", new String[0]) };
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing() && index < processingStrings.length) {
					TextView waitingText = (TextView) dialog.findViewById(ViewIds.WAITING_TEXT.getId());
					waitingText.setText(processingStrings[index]);
					scheduleProcessingText(dialog, index + 1);
				}
			}
		}, 5000);
	}

	// creates a placeholder payment and hands it to the widget dialog
	private void createPayment() {
		// The zero-valued price point is added to the service info and used for the payment, so
		// the widget has a price to work with.
		PricePoint pricePoint = new PricePoint();
		pricePoint.setCreditAmount("0");
		pricePoint.setCode("0");
		pricePoint.setCurrency("EUR");
		pricePoint.setAmount("0.00");
		pricePoint.setVatIncluded(true);
		pricePoint.setCreditName("unknown");
		pricePoint.setDescription("unknown");
		serviceInfo.addPrice(pricePoint);

		Payment.PaymentBuilder paymentBuilder = new Payment.PaymentBuilder(serviceInfo);
		paymentBuilder.setUserId(DeviceUtils.getUserId(this));
		paymentBuilder.setProduct(productName, productType);
		paymentBuilder.setPricePoint(pricePoint);
		payment = paymentBuilder.build();

		// The payment is stored in the database before the widget dialog (13) is shown.
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase database = databaseHelper.open();
		payment.save(database);
		databaseHelper.close();

		showDialog(13);
	}

	/**
	 * Removes the widget dialog and returns RESULT_CANCELED with billing status 0. The
	 * cancellation notice is sent only if none was sent before.
	 */
	public final void cancelPayment() {
		removeDialog(13);
		
		Intent i = new Intent();
		i.putExtra(MpActivity.RESULT_BILLINGSTATUS, 0);
		i.putExtra(MpActivity.RESULT_PRODUCT_NAME, productName);
		i.putExtra(MpActivity.RESULT_SERVICE_ID, serviceId);
		setResult(Activity.RESULT_CANCELED, i);

		if (!finishReported) {
			Payment.notifyCanceled(this, serviceId, productName, productType);
			finishReported = true;
		}

		finish();
	}

	/**
	 * Unlike cancelPayment, this reports RESULT_OK with billing status 0 and the product type, and
	 * it sends the cancellation notice without checking finishReported.
	 */
	public final void finishWithResult() {
		removeDialog(13);
		
		Intent intent = new Intent().putExtra(MpActivity.RESULT_PRODUCT_NAME, productName)
				.putExtra(MpActivity.RESULT_BILLINGSTATUS, 0)
				.putExtra(MpActivity.RESULT_PRODUCT_TYPE, productType);
		setResult(Activity.RESULT_OK, intent);
		Payment.notifyCanceled(this, serviceId, productName, productType);
		
		finish();
	}

	@Override
	public void finish() {
		if (uiFinishKey != null) {
			SharedPreferences.Editor editor = getSharedPreferences("com.fortumo.android.PREFS", 0).edit();
			editor.putBoolean(uiFinishKey, true);
			EditorCompat.apply(editor);
		}
		super.finish();
	}
	
	/**
	 * Routes the payment dialog's buttons: accept, info, decline and the credit chooser. Any
	 * exception ends the flow through onPaymentResult.
	 */
	private View.OnClickListener acceptListener = new View.OnClickListener() {
		@Override
		public void onClick(View dialogButton) {
			try {
				dismissDialog(2);
				final int id = dialogButton.getId();
				
				if (id == ViewIds.ACCEPT_BUTTON.getId()) {
					// The same accept rule as the info dialog applies: confirm first if required,
					// otherwise refresh and then submit.
					if (serviceInfo.requiresConfirmation()) {
						showDialog(7);
					} else {
						// directly submit payment if user accepts message content
						showDialog(3);
						refreshPayment();
						submitPayment();
					}
				} else if (id == ViewIds.INFO_BUTTON.getId()) {
					showDialog(4);
					Analytics2.logEvent("Payment info clicked", eventParams());
				} else if (id == ViewIds.NEGATIVE_BUTTON.getId()) {
					Analytics2.logEvent("Payment declined", eventParams());
					cancelPayment();
				} else if (id == ViewIds.CREDITS_SPINNER.getId()) {
					showDialog(6);
				}
			} catch (Exception e) {
				Logger.e(e);
				onPaymentResult(payment);
			}

		}
	};

	/**
	 * Routes the confirmation buttons. Accept shows processing before submitting, and No cancels
	 * the whole payment.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View confirmButton) {
			try {
				dismissDialog(7);
				final int id = confirmButton.getId();
				if (id == ViewIds.ACCEPT_BUTTON.getId()) {
					showDialog(3);
					Analytics2.logEvent("Payment confirmation accepted", eventParams());
					refreshPayment();
					submitPayment();
				} else if (id == ViewIds.NEGATIVE_BUTTON.getId()) {
					cancelPayment();
					Analytics2.logEvent("Payment confirmation declined", eventParams());
					Analytics2.logEvent("Payment declined", eventParams());
					return;
				}
			} catch (Exception e) {
				Logger.e(e);
				onPaymentResult(payment);
			}
		}
	};

	/**
	 * A new mutable map is returned on each call, so callers can add keys without affecting each
	 * other.
	 */
	final Map<String, String> eventParams() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("service id", serviceId);
		return p;
	}

	/**
	 * Builds a new payment from the selected price index; it does nothing until the service is
	 * bound. When no display string was given, the selected price's description fills it in.
	 */
	final void refreshPayment() {
		if (mpService == null) {
			return;
		}

		Payment.PaymentBuilder paymentBuilder = new Payment.PaymentBuilder(serviceInfo);
		paymentBuilder.setPriceIndex(creditPointIndex);
		paymentBuilder.setUserId(DeviceUtils.getUserId(this));
		paymentBuilder.setProduct(productName, productType);

		if (displayString == null) {
			displayString = serviceInfo.getPrice(creditPointIndex).getDescription();
		}

		payment = paymentBuilder.build();

	}

	/**
	 * Needs both a bound service and a built payment. Type 4 services skip the "Payment accepted"
	 * event.
	 */
	final void submitPayment() {
		if (mpService == null || payment == null) {
			return;
		}
		instanceIndex = 0;

		mpService.startPayment(payment);
		Analytics2.setProperty("currency", payment.getCurrency());
		Analytics2.setProperty("user id", payment.getUserId());
		Analytics2.setProperty("virtual credits", serviceInfo.hasVirtualCredits());

		String doubleOptIn = Boolean.toString(payment.getDoubleOptIn() != 0);
		NetworkInfo2 networkInfo2 = DeviceUtils.getNetworkInfo(this);
		String mcc = networkInfo2.getMcc();
		String mnc = networkInfo2.getMnc();
		Map<String, String> p = eventParams();
		p.put("Double opt-in", doubleOptIn);
		p.put("mcc", mcc);
		p.put("mnc", mnc);
		if (serviceInfo.getType() != 4) {
			Analytics2.logEvent("Payment accepted", p);
		}
	}

	@Override
	public final void onServiceFetchFailure(final IOException ex) {
		isFetching = false;

		// Stays -1 for plain IO errors, and that value is what reaches the widget as fetchError.
		int errorCode = -1;
		Map<String, String> p = new HashMap<String, String>();
		String errorMessage;
		if (ex instanceof ServiceException) {

			ServiceException se = (ServiceException) ex;
			errorCode = se.getCode();

			p.put("Reason", se.getMessage());

			// Codes 1, 2 and 21 show the exception's own message, -9 shows its reason, and every
			// other code shows a localized string.
			switch (errorCode) {
			case 1:
			case 2:
				errorMessage = se.getMessage();
				break;
			case -74:
				errorMessage = Resources2.getString(MpActivity.this, "fetching_fail_no_data", new String[0]);
				break;
			case -9:
				Analytics2.logEvent("Fetching failed (disabled country)", p);
				errorMessage = se.getReason();
				break;
			case -2:
				p.put("Reason", se.getReason());
				Analytics2.logEvent("Fetching failed (no data)", p);
				errorMessage = Resources2.getString(MpActivity.this, "fetching_fail_no_data", new String[0]);
				break;
			case -72:
				Analytics2.logEvent("Fetching failed (airplane mode)", p);
				errorMessage = Resources2.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
				break;
			case 5:
			case 6:
			case 31:
			case 51:
				Analytics2.logEvent("Fetching failed (unsupported country)", p);
				errorMessage = Resources2.getString(this, "fetching_fail_unsupported_country", new String[0]);
				break;
			case 7:
			case 72:
				Analytics2.logEvent("Fetching failed (unsupported network)", p);
				errorMessage = Resources2.getString(this, "fetching_fail_unsupported_network", new String[0]);
				break;
			case 21:
				Analytics2.logEvent("Fetching failed (forced widget fallback)", p);
				errorMessage = se.getMessage();
				break;
			default:
				p.put("Reason", se.getReason());
				Analytics2.logEvent("Fetching failed (generic)", p);
				errorMessage = Resources2.getString(this, "fetching_fail_generic", new String[0]);
				break;
			}
			Logger.d("Service fetch failed: " + se.getReason(), se);
		} else {
			p.put("Reason", "IO error: " + ex.getMessage());
			Analytics2.logEvent("Fetching failed (generic)", p);
			errorMessage = Resources2.getString(this, "fetching_fail_generic", new String[0]);
			Logger.e("Service fetch failed", ex);
		}

		// The widget fallback replaces the service info with one built from the same credentials
		// and creates a placeholder payment.
		if (DeviceUtils.isConnected(this) && Widget.enabled) {
			// let the widget handle the payment
			serviceInfo = Widget.createServiceInfo(serviceId, appSecret);
			fetchError = errorCode;
			this.createPayment();
		} else {
			// The loading dialog is removed before the toast so the message is visible.
			removeDialog(0);
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

			finishWithResult();
		}
	}

	@Override
	public final void onServiceFetchSuccess(final ServiceInfo newServiceInfo) {
		serviceInfo = newServiceInfo;

		isFetching = false;
		fetchError = 0;

		removeDialog(0);

		if (newServiceInfo.getType() == 3) {
			// bypass confirmation, create payment directly
			createPayment();
			return;
		}

		// Each price point is scaled before the info is passed to the service. For example, a
		// multiplier of 2.0 is applied to every entry.
		if (creditsMultiplier != 1.0) {
			Logger.d(String.format("Set credits multiplier to %.2f", creditsMultiplier));
			for (int i = 0; i < newServiceInfo.getPriceCount(); i++) {
				newServiceInfo.getPrice(i).applyMultiplier(creditsMultiplier);
			}
		}
		
		// The service receives the already-scaled service info as a bundle.
		startService(new Intent(this, MpService.class).putExtra("com.fortumo.android.extra.SERVICE", serviceInfo.toBundle()));

		if (newServiceInfo.hasVirtualCredits()) {
			// Virtual-credit services start on the second-to-last price, matching the chooser's
			// default.
			creditPointIndex = Math.max(0, newServiceInfo.getPriceCount() - 2);
		}
		
		// This combination is refused, and onPaymentResult runs with the current payment; when
		// that payment is null the flow ends as a cancel.
		if (newServiceInfo.hasVirtualCredits() && productType == 1) {
			Logger
					.e("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
			Toast
					.makeText(
							MpActivity.this,
							"Could not make payment since non-consumable payments are not supported for services with virtual credit sales",
							Toast.LENGTH_LONG).show();
			onPaymentResult(payment);
		} else {
			if (newServiceInfo.getPriceCount() > 0) {
				
				// Type 4 skips the payment dialog. The payment is built now and submitted 500 ms
				// later on the main handler.
				if (newServiceInfo.getType() == 4) {
					showDialog(3);
					refreshPayment();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							submitPayment();
						}
					}, 500);
				} else {
					Logger.d("Show payment dialog");
					// The feature must be set before showDialog, because the dialog is built in
					// onCreateDialog from the factory's current features.
					dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(newServiceInfo.isReverseButtonOrder()));
					removeDialog(0);
					showDialog(2);
					
					Analytics2.logEvent("Payment dialog displayed", eventParams());
				}
				
			}
		}
	}

	@Override
	public final void onPaymentResult(final Payment result) {
		removeDialog(3);
		if (result != null) {
			Analytics2.setProperty("message status", Integer.toString(result.getStatus()));
		}

		// transfer the result to the handler thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// 0 canceled, 1 pending, 2 success, 3 failed
				int status = result == null ? 0 : result.getStatus();
				if (status == 0) {
					cancelPayment();
					return;
				}
				String messageText = null;
				Intent intent = new Intent();
				// Past this point the result is non-null, since a null result took the status-0
				// branch.
				intent.putExtra(MpActivity.RESULT_SERVICE_ID, result.getServiceId());
				intent.putExtra(MpActivity.RESULT_BILLINGSTATUS, status);
				intent.putExtra(MpActivity.RESULT_MESSAGEID, result.getMessageId());
				intent.putExtra(MpActivity.RESULT_PRODUCT_NAME, result.getProductName());
				intent.putExtra(MpActivity.RESULT_PRODUCT_TYPE, result.getProductType());
				intent.putExtra(MpActivity.RESULT_USER_ID, result.getUserId());
				intent.putExtra(RESULT_PAYMENT_CODE, result.getPaymentCode());
				
				// Price and currency are added only on success with known service info; credit
				// name and amount are added only for virtual-credit services.
				if (serviceInfo != null && status == 2) {
					intent.putExtra(MpActivity.RESULT_PRICE_CURRENCY, result.getCurrency());
					intent.putExtra(MpActivity.RESULT_PRICE_AMOUNT, result.getAmount());
					if (serviceInfo.hasVirtualCredits()) {
						intent.putExtra(MpActivity.RESULT_CREDIT_NAME, result.getCreditName());
						intent.putExtra(MpActivity.RESULT_CREDIT_AMOUNT, result.getCreditAmount());
					}
				}
				setResult(Activity.RESULT_OK, intent);

				// Without service info, a success is reported as an item that was already
				// purchased.
				if (serviceInfo == null || serviceInfo.getType() != 4) {
					switch (status) {
					case 2:
						if (serviceInfo == null) {
							messageText = Resources2.getString(MpActivity.this, "nonconsumable_already_purchased", new String[0]);
						} else {
							// The price reads as amount then currency, e.g. "1.99 EUR".
							String price = result.getAmount() + " " + result.getCurrency();
							// The product label is the caller's display string, replaced by the
							// credit amount and name for virtual credits.
							String product = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
							if (serviceInfo.hasVirtualCredits()) {
								product = result.getCreditAmount() + " " + result.getCreditName();	
							}
							
							if (!TextUtils.isEmpty(product)) {
								messageText = String.format(Resources2.getString(MpActivity.this, "payment_success_product", new String[0]), price, product);
							} else {
								messageText = String.format(Resources2.getString(MpActivity.this, "payment_success", new String[0]), price);
							}
						}
						break;
					case 1:
						if (serviceInfo == null || serviceInfo.showsPendingDialog()) {
							showDialog(8);
						} else {
							finish();
						}
						break;
					case 3:
						showDialog(9);
						break;
					}
				}

				Logger.d(messageText);
				if (messageText != null) {
					Toast.makeText(MpActivity.this, messageText, Toast.LENGTH_LONG).show();
				}

				// The service is released before any finish so it stops and no longer calls back.
				releaseService();

				// Pending and failed results stay open on their dialogs; finishing is left to that
				// dialog's OK or cancel.
				if (status != 1 && status != 3) {
					finish();
				}

			}
		});
	}

	@Override
	public final void onActionDialog(ActionDialog newActionDialog) {
		actionDialog = newActionDialog;
		int iconResource = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		if (iconResource != -1) {
			actionDialog.setIcon(iconResource);
		}
		// For type 4 the processing dialog is dropped, since the action dialog replaces it.
		if (serviceInfo.getType() == 4) {
			removeDialog(3);
		}
		removeDialog(1);
		showDialog(1);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			TextView payTextView = (TextView) dialog.findViewById(ViewIds.PAY_TEXT.getId());
			if (payTextView != null) {
				ServiceInfo info = serviceInfo;
				PricePoint p = info.getPrice(creditPointIndex);
				
				// The price text is used when set; otherwise amount and currency are joined, e.g.
				// "1.99 EUR".
				String priceString = p.getPriceText();
				if (TextUtils.isEmpty(priceString)) {
					priceString = p.getAmount() + " " + p.getCurrency();
				}
				// The VAT wording follows the first price point, whichever price is selected.
				if (info.getPrice(0).isVatIncluded()) {
					payTextView.setText(String.format(Resources2.getString(this, "pay", new String[0]), priceString));
				} else {
					payTextView.setText(String.format(Resources2.getString(this, "pay_vat", new String[0]), priceString,
							info.getVat()));
				}
			}

			// hide the info button when there is no info text
			if (DeviceUtils.isBlank(serviceInfo.getInfoText()) && DeviceUtils.isBlank(serviceInfo.getLocalizedInfoText())) {
				Button terms = (Button) dialog.findViewById(ViewIds.INFO_BUTTON.getId());
				if (terms != null)
					terms.setVisibility(View.GONE);
			}

			// Credit logic
			if (serviceInfo.hasVirtualCredits()) {
				// With virtual credits, the chooser button shows the selected credit label and
				// replaces the pay text.
				Button spinner = (Button) dialog.findViewById(ViewIds.CREDITS_SPINNER.getId());
				if (spinner != null) {
					spinner.setVisibility(View.VISIBLE);
					spinner.setText(serviceInfo.getPrice(creditPointIndex).getCreditLabel());
				}
				if (payTextView != null) {
					payTextView.setVisibility(View.GONE);
				}
			}

			// subscription texts
			if (serviceInfo.isSubscription()) {
				Button acceptButton = (Button) dialog.findViewById(ViewIds.ACCEPT_BUTTON.getId());
				acceptButton.setText(Resources2.getString(MpActivity.this, "subscribe", new String[0]));

				// The interval label's resource key is "sub_" followed by the subscription period.
				String interval = Resources2.getString(MpActivity.this, "sub_" + serviceInfo.getSubscriptionPeriod(), new String[0]);
				TextView explanation = (TextView) dialog.findViewById(ViewIds.EXPLANATION.getId());
				explanation.setText(Resources2.getString(MpActivity.this, "phone_bill_subs", new String[] { interval }));
			}
		} else if (id == 1) {
			if (actionDialog != null) {
				actionDialog.prepareDialog(this, dialog, dialogFactory);
				
				// For type 4 the display string is shown in the action dialog, since no payment
				// dialog was displayed before it.
				if (serviceInfo != null && serviceInfo.getType() == 4) {
			        if (payment != null && displayString != null) {
			        	View displayStringTextView = dialog.findViewById(ViewIds.DISPLAY_STRING.getId());
			        	if (displayStringTextView != null && displayStringTextView instanceof TextView) {
				        	((TextView) displayStringTextView).setText(displayString);
				        	displayStringTextView.setVisibility(View.VISIBLE);
			        	}
			        }
				}
				
				// Listeners are set on every prepare so they refer to this activity instance.
				actionDialog.setOnSubmitListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Set<Map.Entry<String, String>> entries = actionDialog.getParams().entrySet();
						for (Map.Entry<String, String> entry : entries) {
							Logger.d("param key: " + entry.getKey());
						}

						// The collected parameters go to the service; removing the dialog means
						// any later action dialog is built fresh.
						mpService.submitParams(actionDialog.getParams());
						removeDialog(1);
					}
				});
				actionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling follows the processing dialog's rule: abort through the
						// service when possible, otherwise cancel.
						if (payment != null && mpService != null) {
							if (uiFinishKey == null) {
								finishReported = true;
							}
							mpService.abortPayment(payment);
						} else {
							cancelPayment();
						}
						removeDialog(1);
					}
				});
				// Internal links from the action dialog open the terms, help or state dialog,
				// redisplay the action dialog, restart the payment, or finish with the current
				// payment.
				actionDialog.setUrlActionListener(new UrlActionListener() {
					@Override
					public void onUrlAction(String url) {
						if (url.equalsIgnoreCase("fortumo:dialog/terms")) {
							Dialog termsDialog = createAcceptDialog(-1);
							termsDialog.setOnKeyListener(MpActivity.backKeyListener);
							termsDialog.show();
						} else if (url.equalsIgnoreCase("fortumo:dialog/help")) {
							showDialog(4);
						} else if (url.equalsIgnoreCase("fortumo:dialog/action")) {
							removeDialog(1);
							showDialog(1);
						} else if (url.equalsIgnoreCase("fortumo:dialog/restart")) {
							removeDialog(1);
							refreshPayment();
							submitPayment();
						} else if (url.equalsIgnoreCase("fortumo:finish")) {
							onPaymentResult(payment);
						} else if (url.equalsIgnoreCase("fortumo:dialog/state")) {
							showDialog(16);
						} else if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							} catch (Exception e) {
							}
						}
					}
				});
			}
		} else if (id == 13) {
			Widget.prepareDialog(dialog, payment, this, serviceInfo);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return (backKeyListener.onKey(null, keyCode, keyEvent) || super.onKeyDown(keyCode, keyEvent));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		try {
			if (isFinishing())  {
				releaseService();
				new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            Analytics2.flush(getApplicationContext());
                        } catch (InterruptedException e) {
                        }
                    }
                }).start();
			}
			
			PendingStatus status = new PendingStatus(this);
			status.load();
			// A pending count above 0 hands follow-up status checks to StatusUpdateService.
			if (status.getCount() > 0) {
				StatusUpdateService.start(this);
			}
			unbindService(serviceConnection);
			if (fetcher != null) {
				fetcher.setCallback(null);
				if (isFetching) {
					removeDialog(3);
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		super.onDestroy();
	}

	/**
	 * Removes the loading dialog and detaches the fetcher. The service is stopped only when its
	 * listener is this activity (compared by hashCode), so a newer instance that took over the
	 * listener is left alone.
	 */
	private void releaseService() {
		removeDialog(0);
		if (fetcher != null) {
			fetcher.setCallback(null);
			fetcher = null;
		}
		if (mpService != null && mpService.getListener() != null && mpService.getListener().hashCode() == this.hashCode()) {
			mpService.setListener((PaymentNotifier.Listener) null);
			mpService.stopSelf();
			mpService = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.fortumo.android.key.FETCHING", isFetching);
		outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchError);
		outState.putString(EXTRA_SERVICE_ID, serviceId);
		outState.putString(EXTRA_IN_APP_SECRET, appSecret);
		outState.putString(EXTRA_DISPLAY_STRING, displayString);
		outState.putString(EXTRA_MSISDN, msisdn);
		if (serviceInfo != null) {
			outState.putBundle("com.fortumo.android.bundle.SERVICE", serviceInfo.toBundle());
			outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", creditPointIndex);
		}
		if (actionDialog != null) {
			outState.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER", actionDialog.toBundle());
		}
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Carries the fetcher, payment and instance index across a configuration change through
	 * onRetainNonConfigurationInstance.
	 */
	final class RetainedState {
		private ServiceFetcher serviceFetcher;
		private Payment payment;
		private int instanceNumber;

		private RetainedState(ServiceFetcher serviceFetcher, Payment message, int instanceNumber) {
			this.serviceFetcher = serviceFetcher;
			this.payment = message;
			this.instanceNumber = instanceNumber;
		}
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return new RetainedState(fetcher, payment, instanceIndex);
	}

	/**
	 * On connect it passes msisdn and display string to the service and registers this activity as
	 * listener. A fetch starts only if none is running and no service info is held.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service instanceof MpService.LocalBinder) {
				mpService = ((MpService.LocalBinder) service).getService();
				if (msisdn != null) {
					mpService.setParameter("msisdn", msisdn);
				}
				if (displayString != null) {
					mpService.setParameter("display_string", displayString);
				}
				mpService.setListener(MpActivity.this);
				
				// A fetch already running from before a configuration change, or service info
				// restored from saved state, skips a new fetch.
				if (serviceInfo == null && !isFetching) {
					new Thread(new Runnable() {
						@Override
						public void run() {
						    // The configuration is checked off the main thread. A fetcher carried
						    // over from a retained state skips the check.
						    if (fetcher == null) {
						        if (!checkConfig()) {
						            // lacking config, aborting and falling back
						            finishWithResult();	
						            return;
						        }
						    }
						    
						    // For product type 1 with a name that the service reports as already
						    // purchased, the fetch is skipped and only the flag is cleared.
						    if (productType == 1
						    		&& !TextUtils.isEmpty(productName)
						    		&& mpService.isAlreadyPurchased(productName, serviceId, appSecret)) {
						    	isFetching = false;
						    } else {
						        // The fetch itself is started from the main thread.
						        new Handler(Looper.getMainLooper()).post(new Runnable() {
						            @Override
						            public void run() {

						                // The fetcher may have been cleared by releaseService
						                // before this post runs; in that case the activity ends.
						                if (fetcher == null) {
						                    Logger.w("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
						                    finishWithResult();
						                    return;
						                }
						                
						                Map<String, String> p = eventParams();
						                
						                NetworkInfo2 networkInfo2 = DeviceUtils.getNetworkInfo(MpActivity.this);
						                p.put("mcc", networkInfo2.getMcc());
						                p.put("mnc", networkInfo2.getMnc());
						                
						                // The bundle version is added to the event only when one
						                // is known for this service and network.
						                String bundleVersion = BundleVersions.getVersion(MpActivity.this, serviceId, networkInfo2);
						                if (!TextUtils.isEmpty(bundleVersion)) {
						                	p.put("bundle version", bundleVersion);
						                }
						                
						                Analytics2.logEvent("Fetching started", p);
						                Analytics2.setProperty("service id", serviceId);
						                
						                // The flag is set before fetch so a rotation in between
						                // will not start a second fetch.
						                isFetching = true;
						                fetcher.fetch(MpActivity.this, serviceId, appSecret, "display_payment_window");
						            }
						        });
						    }
						    
						}
					}).start();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {

		}
	};

	/**
	 * Always creates a new fetcher that reports to this activity, then returns whether both
	 * service id and secret are non-empty.
	 */
	protected final boolean checkConfig() {
	    fetcher = new ServiceFetcherImpl();
		fetcher.setCallback(MpActivity.this);
		if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
			return true;
		}
		Logger.e("No valid serviceId/appsecret found in bundled res or intent extras");
		return false;
	}
}
