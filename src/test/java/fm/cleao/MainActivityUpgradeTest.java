/*
 * Drives the main screen under Robolectric through its paid upgrade: the drawer's upgrade entry,
 * purchase results from Play billing and carrier billing, purchases restored at launch, and the
 * drawer relisted after a purchase, plus the sale, theme and rate-us dialogs, Back with no ad, and
 * a OneSignal open. setUp binds a StoreBillingService as the answer to the Play billing bind
 * intent and installs a package under the Play Store's name, so the app's billing reaches that
 * in-process store. Tests seed products in the store or hand results to onActivityResult. They
 * then read what was granted from Prefs or from the fragments shown. Several launch() calls in one
 * test share the application, so launch-based prompts count up from one call to the next.
 */
package fm.cleao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.android.vending.billing.StoreBillingService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import fm.cleao.adapters.Bookmark;
import fm.cleao.utils.Prefs;

import mp.MpActivity;
import mp.lib.model.Payment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The main screen's upgrade, purchases, promotions, ads and push. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUpgradeTest {

    /**
     * Product id of the premium upgrade, used both in Play results and as the carrier billing
     * product name.
     */
    private static final String PREMIUM = "android.clean.fm.premiumupgrade";

    private CleanApp app;
    /**
     * The in-process billing service the app binds to; tests add products to it and mark them
     * purchased before or during a launch.
     */
    private StoreBillingService store;

    @Before
    public void setUp() {
        app = (CleanApp) RuntimeEnvironment.getApplication();
        // Empty defaults mean no sale keys are present unless a test sets them, as the sale test
        // does.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>emptyMap());
        store = new StoreBillingService(app);
        // Robolectric hands the store's binder only to a bind whose intent matches this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), store);
        // With a package named com.android.vending installed, the app's package manager lookups of
        // that package succeed.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(playStore);
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the messages the launch posted before pending framework fragment transactions are
        // forced, so dialogs shown at start can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getFragmentManager().executePendingTransactions();
        return activity;
    }

    private MainActivity launch() {
        // The launcher intent for the app's own package, so each call starts the main screen as a
        // launch from the home screen would.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Looks only in the framework FragmentManager; the rate-us dialog lives in the support manager
     * and is checked there directly.
     */
    private static boolean shows(Activity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * For example playResult(PREMIUM, 0) yields RESPONSE_CODE 0 and INAPP_PURCHASE_DATA
     * {"productId":"android.clean.fm.premiumupgrade","purchaseState":0}; no signature is attached.
     */
    private static Intent playResult(String productId, int purchaseState) throws Exception {
        JSONObject purchase = new JSONObject().put("productId", productId).put("purchaseState", purchaseState);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    /** The drawer's upgrade entry opens the upgrade dialog, whose purchase ends unpaid. */
    @Test
    public void upgradeFromTheDrawerEndsUnpaidWithTheErrorMessage() throws Exception {
        MainActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        int upgrade = -1;
        // Polls up to 500 rounds for the drawer to list an upgrade row, since the drawer fills
        // after the launch returns.
        for (int wait = 0; wait < 500 && upgrade < 0; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            // idleFor advances the main looper's clock by 10 ms, while the real sleep gives
            // background threads time to post their results.
            Thread.sleep(10);
            for (int i = 0; i < drawer.getCount() && upgrade < 0; i++) {
                // A non-upgrade row resets upgrade to -1, but the loop stops at the first match,
                // so the result is the first upgrade row or -1.
                upgrade = ((Bookmark) drawer.getItemAtPosition(i)).isUpgrade() ? i : -1;
            }
        }
        drawer.performItemClick(null, upgrade, upgrade);
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(shows(activity, "UpgradeVersionDialog"));

        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("UpgradeVersionDialog"))
                .getDialog().findViewById(R.id.upgrade_to_pro_button).performClick();
        // Secondary flavors send the purchase to MpActivity, and the test answers it as canceled;
        // other flavors go to Play, where the store holds no product in this test, so the purchase
        // error toast shows.
        if (BuildConfig.FLAVOR.startsWith("secondary")) {
            Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(MpActivity.class.getName(), payment.getComponent().getClassName());
            shadowOf(activity).receiveResult(payment, Activity.RESULT_CANCELED,
                    new Intent().putExtra(MpActivity.RESULT_BILLINGSTATUS, Payment.STATUS_CANCELED));
        } else {
            assertEquals(app.getString(R.string.message_purchase_error), ShadowToast.getTextOfLatestToast());
        }
        // Whichever flavor ran, premium must stay off.
        assertFalse(Prefs.isPremiumNew(app));
    }

    /** Only a result that says paid grants its product, from the Play Store or carrier billing. */
    @Test
    public void paidPurchaseResultsUnlockWhatPrefsSay() throws Exception {
        MainActivity activity = launch();
        // The test sends Play results with request code 10001 and carrier results with 1234; here
        // neither is paid (purchaseState 1, STATUS_PENDING), so nothing is granted.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, playResult(PREMIUM, 1));
        shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK,
                new Intent().putExtra(MpActivity.RESULT_BILLINGSTATUS, Payment.STATUS_PENDING)
                        .putExtra(MpActivity.RESULT_PRODUCT_NAME, PREMIUM));
        assertFalse(Prefs.isPremiumNew(app));
        assertFalse(Prefs.isFullStorage(app));

        // purchaseState 0 grants premium, which also brings full storage and moves the push
        // audience topic to purchasers.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, playResult(PREMIUM, 0));
        assertTrue(Prefs.isPremiumNew(app));
        assertTrue(Prefs.isFullStorage(app));
        assertEquals("purchasers", Prefs.getString(app, "fcm_topic_audience"));

        // A paid carrier result grants by product name, here the ad-free subscription.
        shadowOf(activity).callOnActivityResult(1234, Activity.RESULT_OK,
                new Intent().putExtra(MpActivity.RESULT_BILLINGSTATUS, Payment.STATUS_PAID)
                        .putExtra(MpActivity.RESULT_PRODUCT_NAME, "android.clean.fm.adfreesubscription"));
        assertTrue(Prefs.isAdFree(app));
    }

    /** The drawer's entries of what the user owns, "Audio" in place of the upgrade entry once it is bought. */
    @Test
    public void aPurchaseListsTheDrawerAgain() throws Exception {
        MainActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        // Before buying, the drawer must show the upgrade entry and no Audio entry, so the later
        // wait proves the change.
        MainScreen.waitFor(() -> upgradeShown(drawer) && MainScreen.position(drawer, app.getString(R.string.bookmark_audios)) < 0);
        store.addProduct(PREMIUM, "inapp", "$1");
        store.setPurchased(PREMIUM);
        // Reads back the purchase JSON the store builds for the purchased product (API version 3,
        // type inapp, null continuation token), and hands it to the screen as the Play result.
        String purchase = store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
        // The drawer is listed again on the main looper after the result, hence the wait.
        MainScreen.waitFor(() -> !upgradeShown(drawer) && MainScreen.position(drawer, app.getString(R.string.bookmark_audios)) >= 0);
    }

    /** Whether the drawer lists the upgrade entry. */
    private static boolean upgradeShown(ListView drawer) {
        // Casts every row to Bookmark, so all drawer rows must be Bookmarks.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((Bookmark) drawer.getItemAtPosition(i)).isUpgrade()) return true;
        }
        return false;
    }

    /** What the Play Store says is owned is granted again at start. */
    @Test
    public void ownedPurchaseIsRestoredAtStart() {
        // A subs-type purchase seeded before launch: starting the screen must find it in the store
        // and grant only ad-free.
        store.addProduct("android.clean.fm.adfreesubscription", "subs", "$1");
        store.setPurchased("android.clean.fm.adfreesubscription");
        launch();
        assertTrue(Prefs.isAdFree(app));
        assertFalse(Prefs.isPremiumNew(app));
    }

    /** The remote config's sale, on its trigger launch and within its time, opens the sale dialog. */
    @Test
    public void saleDialogShowsWhenRemoteConfigSaysSo() {
        // Remote config times are Unix seconds: the sale began 60 s ago and ends in an hour, so
        // now falls inside it.
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> sale = new HashMap<>();
        sale.put("sale_dialog_start_in_unix", now - 60);
        sale.put("sale_dialog_end_in_unix", now + 3600);
        // With trigger "2", the first launch in this test shows no sale and the second shows it.
        sale.put("sale_dialog_triggers", "2");
        sale.put("sale_dialog_title", "Half price");
        FirebaseRemoteConfig.getInstance().setDefaults(sale);
        assertFalse(shows(launch(), "DialogCustomizableUpgrade"));
        assertTrue(shows(launch(), "DialogCustomizableUpgrade"));
    }

    /** The theme promotion shows at the first launch, rate us at the fifth. */
    @Test
    public void themeAndRateUsPromosShowOnTheirLaunchCounts() {
        // The first launch of the test shows the theme promotion but not rate us.
        MainActivity first = launch();
        assertTrue(shows(first, "CustomThemeDialog"));
        assertNull(first.getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));
        // Launches two to four show no theme dialog; rate us is checked only at the fifth.
        for (int i = 2; i < 5; i++) {
            assertFalse(shows(launch(), "CustomThemeDialog"));
        }
        MainActivity fifth = launch();
        // rate_us_dialog is a support fragment, so it is looked up in the support manager.
        assertNotNull(fifth.getSupportFragmentManager().findFragmentByTag("rate_us_dialog"));
    }

    /** No ad fills: Back leaves the main screen instead of showing one. */
    @Test
    public void backLeavesWhenNoInterstitialFilled() {
        MainActivity activity = launch();
        activity.onBackPressed();
        // isFinishing turns true as soon as finish is called, before the activity is destroyed.
        assertTrue(activity.isFinishing());
    }

    /** A push opened with "sales_dialog" brings the main screen with the sale dialog. */
    @Test
    public void oneSignalOpenWithSalesDialogShowsTheSale() throws Exception {
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = new OSNotificationPayload();
        // additionalData is the payload's custom JSON; sales_dialog true asks for the sale dialog.
        opened.notification.payload.additionalData = new JSONObject().put("sales_dialog", true);
        // Calls the opened handler registered with OneSignal directly, as a tapped push would; the
        // handler starts an activity rather than returning anything.
        OneSignal.getNotificationOpenedHandler().notificationOpened(opened);
        // The started intent is taken from the application's shadow and launched through start, so
        // the dialog must follow from what the handler set up.
        assertTrue(shows(start(shadowOf(app).getNextStartedActivity()), "DialogCustomizableUpgrade"));
        // Handling the open also stores the push flavor topic.
        assertEquals("main-prod", Prefs.getString(app, "fcm_topic_flavor"));
    }
}
