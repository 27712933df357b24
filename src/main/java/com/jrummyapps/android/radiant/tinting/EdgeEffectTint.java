package com.jrummyapps.android.radiant.tinting;

import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.EdgeEffect;

import java.lang.reflect.Field;

/**
 * Colours the overscroll glow of scrolling views.
 */
public final class EdgeEffectTint {

    private EdgeEffectTint() {
    }

    public static void setEdgeEffectColor(EdgeEffect edgeEffect, @ColorInt int color) {
        edgeEffect.setColor(color);
    }

    /**
     * Colours every edge glow the view holds (a list's top and bottom glow, a pager's left and
     * right glow); a view without any keeps its look.
     */
    public static void setEdgeGlowColor(View view, @ColorInt int color) {
        // The walk stops at View, so only fields declared by View's subclasses are searched, and
        // each one's glow fields are found whatever they are named.
        for (Class<?> cls = view.getClass(); cls != View.class && cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (EdgeEffect.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        EdgeEffect edgeEffect = (EdgeEffect) field.get(view);
                        // A glow the view has not created yet is null and is left alone.
                        if (edgeEffect != null) {
                            setEdgeEffectColor(edgeEffect, color);
                        }
                    } catch (Exception ignored) {
                        // an unreadable field keeps its glow
                    }
                }
            }
        }
    }
}
