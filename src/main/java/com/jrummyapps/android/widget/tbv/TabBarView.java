package com.jrummyapps.android.widget.tbv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of icon tabs for a ViewPager, one per page, with a coloured strip under the current page
 * that follows the swipe. A tab tap shows its page; page changes go on to the listener set here.
 */
public class TabBarView extends LinearLayout {

    /**
     * Implemented by the pager's adapter to give each page's tab icon.
     */
    public interface IconTabProvider {

        @DrawableRes
        int getPageIconResId(int position);
    }

    private final Paint stripPaint = new Paint();
    private int stripHeight;
    private ViewPager.OnPageChangeListener delegate;
    private int position;
    private float positionOffset;

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        stripHeight = Math.round(2 * getResources().getDisplayMetrics().density);
    }

    public void setStripColor(@ColorInt int color) {
        stripPaint.setColor(color);
        invalidate();
    }

    public void setStripHeight(int height) {
        stripHeight = height;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegate = listener;
    }

    public TabView getTabView(int position) {
        return (TabView) getChildAt(position);
    }

    /**
     * Makes one tab per page of the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TabView tab = new TabView(getContext());
            if (adapter instanceof IconTabProvider) {
                tab.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
            }
            tab.setContentDescription(adapter.getPageTitle(i));
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        position = pager.getCurrentItem();
        positionOffset = 0f;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                TabBarView.this.position = position;
                TabBarView.this.positionOffset = positionOffset;
                invalidate();
                if (delegate != null) {
                    delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                TabBarView.this.position = position;
                TabBarView.this.positionOffset = 0f;
                invalidate();
                if (delegate != null) {
                    delegate.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) {
                    delegate.onPageScrollStateChanged(state);
                }
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(position);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = getChildAt(position + 1);
        if (next != null && positionOffset > 0f) {
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        canvas.drawRect(left, getHeight() - stripHeight, right, getHeight(), stripPaint);
    }
}
