package com.jrummyapps.android.widget.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list whose rows fade and slide in as scrolling brings them into view.
 */
public class JazzyListView extends ListView implements AbsListView.OnScrollListener {

    private static final long DURATION = 200;

    private int firstVisible = -1;
    private int lastVisible = -1;

    public JazzyListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        // Only rows that scrolling newly reveals move; the first layout shows the rows as they are.
        if (firstVisible != -1 && visibleItemCount > 0) {
            for (int position = firstVisibleItem; position < firstVisible && position <= lastVisibleItem; position++) {
                animateIn(getChildAt(position - firstVisibleItem), -1);
            }
            for (int position = Math.max(lastVisible + 1, firstVisibleItem); position <= lastVisibleItem; position++) {
                animateIn(getChildAt(position - firstVisibleItem), 1);
            }
        }
        firstVisible = visibleItemCount > 0 ? firstVisibleItem : -1;
        lastVisible = lastVisibleItem;
    }

    private void animateIn(View row, int direction) {
        if (row == null) {
            return;
        }
        row.setAlpha(0f);
        row.setTranslationY(direction * row.getHeight() / 2f);
        row.animate().alpha(1f).translationY(0f).setDuration(DURATION).start();
    }
}
