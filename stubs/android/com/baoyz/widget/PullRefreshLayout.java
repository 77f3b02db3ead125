// Stand-in for com.baoyz.widget.PullRefreshLayout, which no package registry serves: a container for one
// list that calls its OnRefreshListener when pulled down while the list is at its top, and dims the list
// while it is refreshing.
package com.baoyz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float startY;

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        setAlpha(refreshing ? 0.5f : 1f);
    }

    private boolean pulled(MotionEvent event) {
        return event.getY() - startY > getHeight() / 10f && !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startY = event.getY();
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && pulled(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled(event) && !refreshing && listener != null) {
            setRefreshing(true);
            listener.onRefresh();
        }
        return true;
    }
}
