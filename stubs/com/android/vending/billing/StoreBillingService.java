package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service behind IInAppBillingService. It answers unpaid: it
 * offers no product and owns no purchase until a test's own call adds one (addProduct,
 * setPurchased). A buy intent leads to the store's purchase screen, which this machine does not
 * have, so no purchase ever completes; only a test can deliver a purchase result.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final Map<String, JSONObject> products = new HashMap<>();
    private final Set<String> purchased = new HashSet<>();

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /**
     * Offers a product of the given type ("inapp" or "subs") at the given price text.
     */
    public synchronized void addProduct(String sku, String type, String price) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", type);
            details.put("price", price);
            products.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Marks the product (one addProduct offers) as owned; only a test calls this.
     */
    public synchronized void setPurchased(String sku) {
        purchased.add(sku);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
            Bundle skusBundle) {
        if (apiVersion < 3) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        // Each detail holds only productId, type and price; the Play Store also sends title,
        // description and the price in micros.
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                JSONObject product = products.get(sku);
                if (product != null && type.equals(product.optString("type"))) {
                    details.add(product.toString());
                }
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
            String type, String developerPayload) {
        if (apiVersion < 3) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        JSONObject product = products.get(sku);
        if (product == null || !product.optString("type").equals(type)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (purchased.contains(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        Intent purchase = new Intent(ACTION_PURCHASE).setPackage(STORE_PACKAGE)
                .putExtra("packageName", packageName).putExtra("productId", sku)
                .putExtra("type", type).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(),
                purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The products of the type this user owns, each with its purchase data in the state purchased.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        if (apiVersion < 3) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }
        // continuationToken is ignored, so every owned product comes back in a single page.
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (String sku : purchased) {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                try {
                    // Purchase data here has no orderId, purchaseToken or purchaseTime, and no
                    // signature list is returned, unlike the Play Store.
                    data.add(new JSONObject().put("packageName", packageName).put("productId", sku)
                            .put("purchaseState", 0).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                skus.add(sku);
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
