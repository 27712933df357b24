/*
 * Stand-in for the carrier-billing SDK's PendingStatus (the SDK is not served): counts the
 * payments on record that still wait for their outcome.
 */
package mp.lib.model;

import android.content.Context;
import android.database.DatabaseUtils;

import mp.lib.DatabaseHelper;

public class PendingStatus {

    private final Context context;
    private int count;

    public PendingStatus(Context context) {
        this.context = context;
    }

    public void load() {
        count = (int) DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).open(),
                DatabaseHelper.TABLE_PAYMENTS, "status = ?", new String[] { String.valueOf(Payment.STATUS_PENDING) });
    }

    public int getCount() {
        return count;
    }
}
