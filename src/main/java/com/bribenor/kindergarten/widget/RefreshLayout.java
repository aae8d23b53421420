package com.bribenor.kindergarten.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 下拉刷新，上拉加载更多。
 * A SwipeRefreshLayout around a ListView that also loads more: when the user drags the list upwards
 * while its last row is shown, the OnLoadListener's onLoad() runs once and a loading row is shown
 * under the list until the screen calls setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

    private final int mTouchSlop;
    private ListView mListView;
    private OnLoadListener mOnLoadListener;
    private View mFooterView;
    private boolean isLoading = false;
    private float mDownY;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFooterView = new ProgressBar(context);
    }

    /** The list is the ListView among this layout's children. */
    private ListView getListView() {
        if (mListView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ListView) {
                    mListView = (ListView) getChildAt(i);
                }
            }
        }
        return mListView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // 上拉到底部时加载更多
                if (mOnLoadListener != null && !isLoading && mDownY - event.getRawY() >= mTouchSlop && isBottom()) {
                    setLoading(true);
                    mOnLoadListener.onLoad();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isBottom() {
        ListView listView = getListView();
        return listView.getCount() > 0 && listView.getLastVisiblePosition() == listView.getCount() - 1;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
        ListView listView = getListView();
        if (loading) {
            listView.addFooterView(mFooterView);
        } else {
            listView.removeFooterView(mFooterView);
        }
    }

    public void setOnLoadListener(OnLoadListener loadListener) {
        mOnLoadListener = loadListener;
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
