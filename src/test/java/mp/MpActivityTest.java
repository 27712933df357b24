/*
 * Runs a whole upgrade purchase through MpActivity in Robolectric with no billing server. The test
 * hands MpService's binder to the bind by hand, sends the purchase intent from a caller activity
 * and starts MpActivity from that exact intent. It then clicks through the buy and failure dialogs
 * and checks the result MpActivity returns. clickWhenShown pumps the main looper and polls,
 * because the activity works from a worker thread and its dialogs appear later.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import fm.cleao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mp.lib.model.Payment;
import mp.lib.ui.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MpActivityTest {

    @Test
    public void upgradePurchaseEndsNotPaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system's part: a bind to MpService reaches a created service.
        MpService service = Robolectric.buildService(MpService.class).create().get();
        // Robolectric does not bind services by itself, so the binder of a created MpService is
        // registered for its component, and a bind from MpActivity receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class),
                service.onBind(null));
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // As DialogUpgradeVersion.startPurchase builds it in the secondary flavour.
        PaymentRequest.PaymentRequestBuilder prb = new PaymentRequest.PaymentRequestBuilder();
        prb.setService("fake_id", "fake_id")
                .setDisplayString("Upgrade to Pro")
                .setProductName("android.clean.fm.premiumupgrade")
                .setType(1)
                .setIcon(R.drawable.ic_launcher);
        // Robolectric only records the started activity; the recorded intent and request code are
        // then checked and used to build MpActivity.
        caller.startActivityForResult(prb.build().toIntent(caller), 1234);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);
        // setup() takes MpActivity through create, start and resume.
        MpActivity mp = Robolectric.buildActivity(MpActivity.class, started.intent).setup().get();

        // The fetch fails (no billing server), so the payment goes to the widget; buying there is
        // refused and the failure dialog's OK ends the activity.
        clickWhenShown(ViewIds.ACCEPT_BUTTON.getId(), "accept_and_buy");
        clickWhenShown(ViewIds.ACCEPT_BUTTON.getId(), "ok");

        assertTrue(mp.isFinishing());
        // The result code is RESULT_OK even for a failed payment: the outcome travels in the
        // RESULT_BILLINGSTATUS extra.
        assertEquals(Activity.RESULT_OK, shadowOf(mp).getResultCode());
        Intent result = shadowOf(mp).getResultIntent();
        assertEquals(Payment.STATUS_FAILED, result.getIntExtra(MpActivity.RESULT_BILLINGSTATUS, -1));
        assertEquals("android.clean.fm.premiumupgrade", result.getStringExtra(MpActivity.RESULT_PRODUCT_NAME));
    }

    /** Runs the main looper (MpActivity fetches from a worker thread) until the button shows. */
    private static void clickWhenShown(int id, String label) throws InterruptedException {
        // The label is looked up by resource name in the fm.cleao package. Both clicks use the
        // same ACCEPT_BUTTON id, so only the shown text tells the buy dialog from the failure
        // dialog.
        String text = RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(label, "string", "fm.cleao"));
        // At most 500 rounds with a 10 ms sleep each, about five seconds plus idling time, before
        // failing with an AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            Button button = dialog == null ? null : (Button) dialog.findViewById(id);
            // Only the latest dialog is checked, and it must be showing with the expected text, so
            // a button of the same id in an earlier dialog is not clicked.
            if (button != null && dialog.isShowing() && text.contentEquals(button.getText())) {
                button.performClick();
                // Idles again, so work the click posts to the main looper runs before the next
                // step.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + label + " button shown");
    }
}
