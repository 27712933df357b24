/*
 * Stand-in for the carrier-billing SDK's PaymentNotifier (the SDK is not served): how MpService
 * reports to the activity.
 */
package mp.lib.model;

import mp.lib.ui.ActionDialog;

public final class PaymentNotifier {

    private PaymentNotifier() {
    }

    public interface Listener {

        void onPaymentResult(Payment payment);

        void onActionDialog(ActionDialog actionDialog);
    }
}
