package com.jrummyapps.android.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.cleao.adapters.ViewHolderImpl;

/**
 * A row's cached child views, kept in the row view's tag.
 */
public class ViewHolder extends ViewHolderImpl {

    public ViewHolder(View baseView) {
        super(baseView);
        baseView.setTag(this);
    }

    public ImageView imageView(int id) {
        return (ImageView) getView(id);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
    }
}
