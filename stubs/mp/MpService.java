/*
 * Stand-in for the carrier-billing SDK's MpService (the SDK is not served). There is no billing
 * server here: every payment it is asked to make answers unpaid, so none ever completes. It
 * reports to the bound activity through PaymentNotifier.Listener.
 */
package mp;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import mp.lib.DatabaseHelper;
import mp.lib.Logger;
import mp.lib.model.Payment;
import mp.lib.model.PaymentNotifier;

public class MpService extends Service {

    public class LocalBinder extends Binder {
        public MpService getService() {
            return MpService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<String, String>();
    private PaymentNotifier.Listener listener;
    private Payment current;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setParameter(String key, String value) {
        params.put(key, value);
    }

    public void setListener(PaymentNotifier.Listener listener) {
        this.listener = listener;
    }

    public PaymentNotifier.Listener getListener() {
        return listener;
    }

    /** Whether a paid payment for this product is on record. */
    public boolean isAlreadyPurchased(String productName, String serviceId, String appSecret) {
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = helper.open();
        Cursor c = db.query(DatabaseHelper.TABLE_PAYMENTS, new String[] { "message_id" },
                "product_name = ? AND service_id = ? AND status = ?",
                new String[] { productName, serviceId, String.valueOf(Payment.STATUS_PAID) }, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void startPayment(Payment payment) {
        current = payment;
        Logger.d("Payment " + payment.getMessageId() + " for " + payment.getProductName());
        payment.refuse(this);
        report(payment);
    }

    /** Sends what an action dialog collected; the answer is the same as for the payment. */
    public void submitParams(Map<String, String> submitted) {
        params.putAll(submitted);
        if (current != null) {
            current.refuse(this);
            report(current);
        }
    }

    public void abortPayment(Payment payment) {
        payment.setStatus(Payment.STATUS_CANCELED);
        SQLiteDatabase db = DatabaseHelper.getInstance(this).open();
        payment.save(db);
        report(payment);
    }

    private void report(final Payment payment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPaymentResult(payment);
                }
            }
        });
    }
}
