/*
 * Stand-in for the carrier-billing SDK's DatabaseHelper (the SDK is not served): the SQLite
 * database that keeps the payments on this device.
 */
package mp.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_PAYMENTS = "payments";

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "mp_payments.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PAYMENTS + " (message_id TEXT PRIMARY KEY, service_id TEXT,"
                + " product_name TEXT, product_type INTEGER, user_id TEXT, amount TEXT, currency TEXT,"
                + " credit_amount TEXT, credit_name TEXT, status INTEGER, created INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
