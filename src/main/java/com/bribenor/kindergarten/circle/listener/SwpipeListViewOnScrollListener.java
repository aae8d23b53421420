/*
 * Works as a list's scroll listener. On each scroll callback it turns the SwipeRefreshLayout's
 * pull gesture on or off, so a downward swipe in the middle of the list scrolls the list instead
 * of starting a refresh.
 */
package com.bribenor.kindergarten.circle.listener;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

/**
 * Pull-to-refresh only while the list shows its first row.
 */
public class SwpipeListViewOnScrollListener implements AbsListView.OnScrollListener {

    private SwipeRefreshLayout mSwipeView;

    public SwpipeListViewOnScrollListener(SwipeRefreshLayout swipeView) {
        mSwipeView = swipeView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem is already 0 while the first row is only partly shown, so the pull
        // stays enabled in that state too.
        mSwipeView.setEnabled(firstVisibleItem == 0);
    }
}
