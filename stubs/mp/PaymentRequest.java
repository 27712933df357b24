/*
 * Stand-in for the carrier-billing SDK's PaymentRequest (the SDK is not served): it carries what
 * the app asks to buy and turns it into the intent that starts mp.MpActivity.
 */
package mp;

import android.app.Activity;
import android.content.Intent;

public class PaymentRequest {

    private final String serviceId;
    private final String appSecret;
    private final String displayString;
    private final String productName;
    private final int type;
    private final int icon;

    PaymentRequest(PaymentRequestBuilder builder) {
        serviceId = builder.serviceId;
        appSecret = builder.appSecret;
        displayString = builder.displayString;
        productName = builder.productName;
        type = builder.type;
        icon = builder.icon;
    }

    public Intent toIntent(Activity activity) {
        Intent intent = new Intent(activity, MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId)
                .putExtra(MpActivity.EXTRA_IN_APP_SECRET, appSecret)
                .putExtra(MpActivity.EXTRA_DISPLAY_STRING, displayString)
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, productName)
                .putExtra(MpActivity.EXTRA_PRODUCT_TYPE, type);
        if (icon != 0) {
            intent.putExtra(MpActivity.EXTRA_ICON_RESOURCE_ID, icon);
        }
        return intent;
    }

    public static class PaymentRequestBuilder {

        private String serviceId;
        private String appSecret;
        private String displayString;
        private String productName;
        private int type;
        private int icon;

        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            this.serviceId = serviceId;
            this.appSecret = appSecret;
            return this;
        }

        public PaymentRequestBuilder setDisplayString(String displayString) {
            this.displayString = displayString;
            return this;
        }

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public PaymentRequestBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
