/*
 * Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel): its last child is a panel
 * laid at the bottom over the rest, that starts expanded and can be dragged down; let go past half its height it settles
 * collapsed (slid out of sight), otherwise back expanded, and the listeners hear of each slide
 * and state change.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final int touchSlop;
    /**
     * Starts EXPANDED, whereas the library's panel starts COLLAPSED.
     */
    private PanelState state = PanelState.EXPANDED;
    private float downY = -1;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes the last child as the panel; the library instead requires exactly two children, throws
     * otherwise, and slides the second.
     */
    private View panel() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = panel();
        if (panel == null) return;
        int panelTop = getHeight() - getPaddingBottom() - panel.getMeasuredHeight();
        panel.layout(getPaddingLeft(), panelTop, getPaddingLeft() + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
    }

    private void setState(PanelState newState) {
        if (newState == state) return;
        PanelState previous = state;
        state = newState;
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelStateChanged(panel(), previous, newState);
        }
    }

    /** Moves the panel down by offset pixels, 0 being fully expanded. */
    private void slideTo(float offset) {
        View panel = panel();
        panel.setTranslationY(offset);
        float slide = panel.getHeight() == 0 ? 1f : 1f - offset / panel.getHeight();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelSlide(panel, slide);
        }
    }

    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (panel == null || !isEnabled()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                boolean onPanel = ev.getY() >= panel.getTop() + panel.getTranslationY();
                downY = onPanel && !canScrollUp(panel) ? ev.getY() : -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && ev.getY() - downY > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = panel();
        if (panel == null || downY < 0) return super.onTouchEvent(ev);
        float offset = Math.max(0, Math.min(panel.getHeight(), ev.getY() - downY));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setState(PanelState.DRAGGING);
                slideTo(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                // Settles on distance alone; the library also weighs fling speed and an anchor
                // point, and its COLLAPSED panel keeps a strip of its panel height in view, while
                // here it slides fully out of sight.
                boolean collapse = offset > panel.getHeight() / 2f;
                slideTo(collapse ? panel.getHeight() : 0);
                setState(collapse ? PanelState.COLLAPSED : PanelState.EXPANDED);
                return true;
            default:
                return true;
        }
    }
}
