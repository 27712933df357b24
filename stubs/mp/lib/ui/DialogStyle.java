/*
 * Stand-in for the carrier-billing SDK's DialogStyle (the SDK is not served): builds the payment
 * dialogs from plain views, tagged with ViewIds, in the colours the app handed over (or the
 * theme's when none). The three button slots take labels in order; a null label hides its button.
 */
package mp.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mp.lib.Resources2;

public class DialogStyle {

    private static final String FEATURE_FOOTER_TEXT = "DialogFactory.FEATURE_FOOTER_TEXT";
    private static final String FEATURE_REVERSE_BUTTON_ORDER = "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER";
    private static final ViewIds[] BUTTONS = { ViewIds.ACCEPT_BUTTON, ViewIds.NEUTRAL_BUTTON, ViewIds.NEGATIVE_BUTTON };

    private final Context context;
    private final CustomDialogColours colours;
    private final Map<String, String> features = new HashMap<String, String>();

    public DialogStyle(Context context, CustomDialogColours colours) {
        this.context = context;
        this.colours = colours;
    }

    public void setFeature(String name, String value) {
        features.put(name, value);
    }

    public Dialog createProgressDialog(String message) {
        LinearLayout root = layout(LinearLayout.HORIZONTAL);
        root.addView(new ProgressBar(context));
        root.addView(text(message, ViewIds.WAITING_TEXT));
        return dialog(root);
    }

    /** Product, price, credits and explanation lines; buttons accept, info and decline. */
    public Dialog createPaymentDialog(String displayString, Drawable icon, View.OnClickListener listener) {
        LinearLayout root = layout(LinearLayout.VERTICAL);
        LinearLayout header = layout(LinearLayout.HORIZONTAL);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        header.addView(iconView);
        header.addView(text(displayString, null));
        root.addView(header);
        root.addView(text(null, ViewIds.PAY_TEXT));
        Button credits = new Button(context);
        credits.setId(ViewIds.CREDITS_SPINNER.getId());
        credits.setVisibility(View.GONE);
        credits.setOnClickListener(listener);
        root.addView(credits);
        root.addView(text(null, ViewIds.EXPLANATION));
        if (features.get(FEATURE_FOOTER_TEXT) != null) {
            root.addView(text(features.get(FEATURE_FOOTER_TEXT), null));
        }
        root.addView(buttons(new String[] { label("accept_and_buy"), "?", label("no") },
                new ViewIds[] { ViewIds.ACCEPT_BUTTON, ViewIds.INFO_BUTTON, ViewIds.NEGATIVE_BUTTON }, listener));
        return dialog(root);
    }

    public Dialog createButtonDialog(CharSequence message, String[] labels, View.OnClickListener listener) {
        LinearLayout root = layout(LinearLayout.VERTICAL);
        root.addView(text(message, null));
        root.addView(buttons(labels, BUTTONS, listener));
        return dialog(root);
    }

    public Dialog createMessageDialog(String message, View.OnClickListener listener) {
        return createButtonDialog(message, new String[] { label("ok"), null, null }, listener);
    }

    public Dialog createViewDialog(String[] labels, FrameLayout content, View.OnClickListener listener) {
        LinearLayout root = layout(LinearLayout.VERTICAL);
        root.addView(content);
        root.addView(buttons(labels, BUTTONS, listener));
        return dialog(root);
    }

    private String label(String name) {
        return Resources2.getString(context, name, new String[0]);
    }

    private Dialog dialog(View content) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (colours != null) {
            content.setBackgroundColor(colours.background);
        }
        dialog.setContentView(content);
        return dialog;
    }

    private LinearLayout layout(int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        int padding = Resources2.dpToPx(context, 8);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private TextView text(CharSequence s, ViewIds id) {
        TextView view = new TextView(context);
        view.setText(s);
        if (s instanceof Spanned) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (id != null) {
            view.setId(id.getId());
        }
        if (colours != null) {
            view.setTextColor(colours.text);
        }
        return view;
    }

    private LinearLayout buttons(String[] labels, ViewIds[] ids, View.OnClickListener listener) {
        LinearLayout row = layout(LinearLayout.HORIZONTAL);
        boolean reverse = "true".equals(features.get(FEATURE_REVERSE_BUTTON_ORDER));
        for (int i = 0; i < ids.length; i++) {
            int slot = reverse ? ids.length - 1 - i : i;
            Button button = new Button(context);
            button.setId(ids[slot].getId());
            button.setText(labels[slot]);
            button.setVisibility(labels[slot] == null ? View.GONE : View.VISIBLE);
            button.setOnClickListener(listener);
            row.addView(button);
        }
        return row;
    }
}
