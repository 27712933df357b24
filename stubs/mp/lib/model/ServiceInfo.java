/*
 * Stand-in for the carrier-billing SDK's ServiceInfo (the SDK is not served): a billing service's
 * details as its server describes them, with its price points, kept in a Bundle.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class ServiceInfo {

    private final Bundle data;
    private final ArrayList<PricePoint> prices = new ArrayList<PricePoint>();

    public ServiceInfo(Context context, Bundle bundle) {
        data = new Bundle(bundle);
        ArrayList<Bundle> saved = data.getParcelableArrayList("prices");
        data.remove("prices");
        if (saved != null) {
            for (Bundle b : saved) {
                prices.add(new PricePoint(b));
            }
        }
    }

    public Bundle toBundle() {
        Bundle b = new Bundle(data);
        ArrayList<Bundle> saved = new ArrayList<Bundle>();
        for (PricePoint p : prices) {
            saved.add(p.toBundle());
        }
        b.putParcelableArrayList("prices", saved);
        return b;
    }

    String getServiceId() {
        return data.getString("service_id");
    }

    public void addPrice(PricePoint pricePoint) {
        prices.add(pricePoint);
    }

    public PricePoint getPrice(int index) {
        return prices.get(index);
    }

    public int getPriceCount() {
        return prices.size();
    }

    /** 0 asks the user, 3 goes straight to the payment widget, 4 pays without asking. */
    public int getType() {
        return data.getInt("type");
    }

    public boolean hasVirtualCredits() {
        return data.getBoolean("virtual_credits");
    }

    public boolean requiresConfirmation() {
        return data.getBoolean("requires_confirmation");
    }

    public boolean isReverseButtonOrder() {
        return data.getBoolean("reverse_button_order");
    }

    public boolean showsPendingDialog() {
        return data.getBoolean("show_pending_dialog", true);
    }

    public boolean isSubscription() {
        return getSubscriptionPeriod() != null;
    }

    /** day, week, month or year; null for a one-time payment. */
    public String getSubscriptionPeriod() {
        return data.getString("subscription_period");
    }

    public Object getVat() {
        return data.getString("vat");
    }

    public String getFooterText() {
        return data.getString("footer_text");
    }

    public String getInfoText() {
        return data.getString("info_text");
    }

    public String getLocalizedInfoText() {
        return data.getString("localized_info_text");
    }

    public String getTermsText() {
        return data.getString("terms_text");
    }

    public String getLocalizedTermsText() {
        return data.getString("localized_terms_text");
    }

    public String getPendingMessage() {
        return data.getString("pending_message");
    }

    public String getLocalizedPendingMessage() {
        return data.getString("localized_pending_message");
    }

    public String getConfirmationText() {
        return data.getString("confirmation_text");
    }

    public String getConfirmationMessage() {
        return data.getString("confirmation_message");
    }
}
