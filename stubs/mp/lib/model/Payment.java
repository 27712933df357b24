/*
 * Stand-in for the carrier-billing SDK's Payment (the SDK is not served): one payment, its price
 * and status, kept in DatabaseHelper's table. There is no billing server here: a payment asked
 * for is answered unpaid (refuse); only a test's own setStatus call may mark one paid.
 */
package mp.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import mp.MpActivity;
import mp.lib.DatabaseHelper;

public class Payment {

    public static final int STATUS_CANCELED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_PAID = 2;
    public static final int STATUS_FAILED = 3;

    /** Broadcast to the app when a payment flow ends canceled. */
    public static final String ACTION_PAYMENT_CANCELED = "mp.lib.action.PAYMENT_CANCELED";

    private final String messageId = UUID.randomUUID().toString();
    private final long createdTime = System.currentTimeMillis();
    private String serviceId;
    private String productName;
    private int productType;
    private String userId;
    private PricePoint pricePoint;
    private int status = STATUS_PENDING;

    private Payment() {
    }

    public static void notifyCanceled(Context context, String serviceId, String productName, int productType) {
        context.sendBroadcast(new Intent(ACTION_PAYMENT_CANCELED).setPackage(context.getPackageName())
                .putExtra(MpActivity.RESULT_BILLINGSTATUS, STATUS_CANCELED)
                .putExtra(MpActivity.RESULT_SERVICE_ID, serviceId)
                .putExtra(MpActivity.RESULT_PRODUCT_NAME, productName)
                .putExtra(MpActivity.RESULT_PRODUCT_TYPE, productType));
    }

    /** The answer to a charge with no billing server: unpaid. The payment is kept as failed. */
    public void refuse(Context context) {
        status = STATUS_FAILED;
        save(DatabaseHelper.getInstance(context).open());
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void save(SQLiteDatabase db) {
        ContentValues v = new ContentValues();
        v.put("message_id", messageId);
        v.put("service_id", serviceId);
        v.put("product_name", productName);
        v.put("product_type", productType);
        v.put("user_id", userId);
        v.put("amount", getAmount());
        v.put("currency", getCurrency());
        v.put("credit_amount", getCreditAmount());
        v.put("credit_name", getCreditName());
        v.put("status", status);
        v.put("created", createdTime);
        db.insertWithOnConflict(DatabaseHelper.TABLE_PAYMENTS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getStatus() {
        return status;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductType() {
        return productType;
    }

    public String getUserId() {
        return userId;
    }

    public String getAmount() {
        return pricePoint.getAmount();
    }

    public String getCurrency() {
        return pricePoint.getCurrency();
    }

    public String getCreditAmount() {
        return pricePoint.getCreditAmount();
    }

    public String getCreditName() {
        return pricePoint.getCreditName();
    }

    /** The code a completed payment is confirmed with; none here, since none completes. */
    public String getPaymentCode() {
        return null;
    }

    /** This stand-in's services ask for no second confirmation message. */
    public int getDoubleOptIn() {
        return 0;
    }

    public static class PaymentBuilder {

        private final ServiceInfo serviceInfo;
        private final Payment payment = new Payment();
        private int priceIndex;

        public PaymentBuilder(ServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
            payment.serviceId = serviceInfo.getServiceId();
        }

        public void setPriceIndex(int priceIndex) {
            this.priceIndex = priceIndex;
        }

        public void setPricePoint(PricePoint pricePoint) {
            payment.pricePoint = pricePoint;
        }

        public void setUserId(String userId) {
            payment.userId = userId;
        }

        public void setProduct(String productName, int productType) {
            payment.productName = productName;
            payment.productType = productType;
        }

        public Payment build() {
            if (payment.pricePoint == null) {
                payment.pricePoint = serviceInfo.getPrice(priceIndex);
            }
            return payment;
        }
    }
}
