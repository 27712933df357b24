/*
 * Stand-in for the carrier-billing SDK's StatusUpdateService (the SDK is not served): it asks for
 * the outcome of pending payments. With no billing server here the answer is unpaid, so each
 * pending payment is marked failed.
 */
package mp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import mp.lib.DatabaseHelper;
import mp.lib.model.Payment;

public class StatusUpdateService extends IntentService {

    public StatusUpdateService() {
        super("StatusUpdateService");
    }

    public static void start(Context context) {
        context.startService(new Intent(context, StatusUpdateService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentValues values = new ContentValues();
        values.put("status", Payment.STATUS_FAILED);
        DatabaseHelper.getInstance(this).open().update(DatabaseHelper.TABLE_PAYMENTS, values, "status = ?",
                new String[] { String.valueOf(Payment.STATUS_PENDING) });
    }
}
