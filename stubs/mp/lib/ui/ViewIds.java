/*
 * Stand-in for the carrier-billing SDK's ViewIds (the SDK is not served): the ids of the views
 * that DialogStyle, ActionDialog and Widget put in the payment dialogs.
 */
package mp.lib.ui;

import android.view.View;

public enum ViewIds {
    ACCEPT_BUTTON, NEUTRAL_BUTTON, NEGATIVE_BUTTON, INFO_BUTTON, CREDITS_SPINNER, PAY_TEXT, EXPLANATION,
    DISPLAY_STRING, WAITING_TEXT;

    private final int id = View.generateViewId();

    public int getId() {
        return id;
    }
}
