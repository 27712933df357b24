/*
 * Stand-in for the carrier-billing SDK's payment widget (the SDK is not served): the fallback
 * payment step MpActivity takes when a service's details cannot be fetched. It shows what is
 * bought with buy and decline buttons; buying asks for the charge, which is answered unpaid here
 * (Payment.refuse).
 */
package mp.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import mp.MpActivity;
import mp.lib.Resources2;
import mp.lib.ui.CustomDialogColours;
import mp.lib.ui.DialogStyle;
import mp.lib.ui.ViewIds;

public final class Widget {

    public static boolean enabled = true;

    private Widget() {
    }

    public static ServiceInfo createServiceInfo(String serviceId, String appSecret) {
        Bundle b = new Bundle();
        b.putString("service_id", serviceId);
        b.putString("app_secret", appSecret);
        return new ServiceInfo(null, b);
    }

    public static Dialog createDialog(MpActivity activity, Payment payment, String priceAmount, String priceCurrency,
            String displayString, double creditsMultiplier, int fetchError, String msisdn) {
        CustomDialogColours colours = activity.getIntent().getParcelableExtra(MpActivity.EXTRA_DIALOG_COLOURS);
        String what = displayString != null ? displayString : payment.getProductName();
        if (priceAmount != null) {
            what += "\n" + priceAmount + " " + priceCurrency;
        }
        return new DialogStyle(activity, colours).createButtonDialog(what, new String[] {
                Resources2.getString(activity, "accept_and_buy", new String[0]), null,
                Resources2.getString(activity, "no", new String[0]) }, null);
    }

    public static void prepareDialog(final Dialog dialog, final Payment payment, final MpActivity activity,
            ServiceInfo serviceInfo) {
        dialog.findViewById(ViewIds.ACCEPT_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                payment.refuse(activity);
                activity.onPaymentResult(payment);
            }
        });
        dialog.findViewById(ViewIds.NEGATIVE_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.cancelPayment();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                activity.cancelPayment();
            }
        });
    }
}
