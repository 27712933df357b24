/*
 * Stand-in for the carrier-billing SDK's PricePoint (the SDK is not served): one price a billing
 * service offers, with the credits it buys.
 */
package mp.lib.model;

import android.os.Bundle;

public class PricePoint {

    private String code;
    private String amount;
    private String currency;
    private String creditAmount;
    private String creditName;
    private String description;
    private String priceText;
    private boolean vatIncluded;

    public PricePoint() {
    }

    PricePoint(Bundle b) {
        code = b.getString("code");
        amount = b.getString("amount");
        currency = b.getString("currency");
        creditAmount = b.getString("credit_amount");
        creditName = b.getString("credit_name");
        description = b.getString("description");
        priceText = b.getString("price_text");
        vatIncluded = b.getBoolean("vat_included");
    }

    Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("code", code);
        b.putString("amount", amount);
        b.putString("currency", currency);
        b.putString("credit_amount", creditAmount);
        b.putString("credit_name", creditName);
        b.putString("description", description);
        b.putString("price_text", priceText);
        b.putBoolean("vat_included", vatIncluded);
        return b;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVatIncluded(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getDescription() {
        return description;
    }

    /** The service's own wording of the price, if it gave one. */
    public String getPriceText() {
        return priceText;
    }

    public boolean isVatIncluded() {
        return vatIncluded;
    }

    public String getCreditLabel() {
        return creditAmount + " " + creditName;
    }

    public String getPriceLabel() {
        return amount + " " + currency;
    }

    /** Scales the credits this price buys, rounded to whole credits. */
    public void applyMultiplier(double multiplier) {
        creditAmount = String.valueOf(Math.round(Double.parseDouble(creditAmount) * multiplier));
    }
}
