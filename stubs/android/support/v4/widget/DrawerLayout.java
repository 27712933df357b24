/*
 * Stand-in for the support library's android.support.v4.widget.DrawerLayout: the children laid
 * out at the start or end edge are drawers, hidden until opened; a tap beside an open drawer
 * closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final Paint statusBarPaint = new Paint();

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (edgeOf(child) != 0) child.setVisibility(View.INVISIBLE);
    }

    /** The absolute horizontal edge a child is laid against, or 0 for content. */
    private int edgeOf(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) return 0;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View findDrawer(int gravity) {
        int edge = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childEdge = edgeOf(child);
            if (childEdge != 0 && childEdge != Gravity.CENTER_HORIZONTAL && childEdge == edge) return child;
        }
        return null;
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == View.VISIBLE;
    }

    /**
     * The drawer opens at once with no slide: listeners get one onDrawerSlide at 1 and then
     * onDrawerOpened, and onDrawerStateChanged is never called in this stub, while the library
     * animates and reports each state. A gravity with no drawer returns quietly here, where the
     * library throws IllegalArgumentException.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() == View.VISIBLE) return;
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
        }
    }

    /**
     * The drawer closes at once in the same way, and a gravity with no drawer returns quietly,
     * where the library throws.
     */
    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() != View.VISIBLE) return;
        drawer.setVisibility(View.INVISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void setStatusBarBackgroundColor(int color) {
        statusBarPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int top = getRootWindowInsets() == null ? 0 : getRootWindowInsets().getSystemWindowInsetTop();
        if (getFitsSystemWindows() && top > 0) canvas.drawRect(0, 0, getWidth(), top, statusBarPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (int gravity : new int[]{Gravity.START, Gravity.END}) {
                View drawer = findDrawer(gravity);
                if (drawer != null && drawer.getVisibility() == View.VISIBLE
                        && (ev.getX() < drawer.getLeft() || ev.getX() >= drawer.getRight())) {
                    closeDrawer(gravity);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
