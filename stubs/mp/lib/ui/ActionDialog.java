/*
 * Stand-in for the carrier-billing SDK's ActionDialog (the SDK is not served): a step the billing
 * server asks the user to take during a payment, shown as its message (links in it go to the
 * UrlActionListener), with submit and cancel buttons. The values it collects are its params.
 */
package mp.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mp.lib.Resources2;

public class ActionDialog {

    private final String message;
    private final Map<String, String> params = new HashMap<String, String>();
    private int icon;
    private DialogInterface.OnClickListener submitListener;
    private DialogInterface.OnCancelListener cancelListener;
    private UrlActionListener urlActionListener;

    public ActionDialog(String message) {
        this.message = message;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setOnSubmitListener(DialogInterface.OnClickListener listener) {
        submitListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setUrlActionListener(UrlActionListener listener) {
        urlActionListener = listener;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putInt("icon", icon);
        Bundle p = new Bundle();
        for (Map.Entry<String, String> e : params.entrySet()) {
            p.putString(e.getKey(), e.getValue());
        }
        b.putBundle("params", p);
        return b;
    }

    public Dialog createDialog(Context context, DialogStyle style) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        if (icon != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            column.addView(iconView);
        }
        TextView displayString = new TextView(context);
        displayString.setId(ViewIds.DISPLAY_STRING.getId());
        displayString.setVisibility(View.GONE);
        column.addView(displayString);
        TextView text = new TextView(context);
        text.setText(linked(message == null ? "" : message));
        text.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        column.addView(text);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(column);
        return style.createViewDialog(new String[] { Resources2.getString(context, "ok", new String[0]), null,
                Resources2.getString(context, "no", new String[0]) }, frame, null);
    }

    /** Wires the buttons and back to the listeners set at the time they are used. */
    public void prepareDialog(Context context, final Dialog dialog, DialogStyle style) {
        dialog.findViewById(ViewIds.ACCEPT_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (submitListener != null) {
                    submitListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        dialog.findViewById(ViewIds.NEGATIVE_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel(d);
                }
            }
        });
    }

    private CharSequence linked(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (urlActionListener != null) {
                        urlActionListener.onUrlAction(link.getURL());
                    }
                }
            }, start, end, 0);
        }
        return text;
    }
}
