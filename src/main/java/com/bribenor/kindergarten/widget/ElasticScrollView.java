package com.bribenor.kindergarten.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 有弹性的ScrollView: dragged on past its top or bottom, the content follows the finger at half
 * speed and springs back when released. The scroll position itself never goes past the ends.
 */
public class ElasticScrollView extends ScrollView {

    private View inner;
    private float lastY;

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            inner = getChildAt(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastY = ev.getY();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (inner != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - lastY;
                    lastY = ev.getY();
                    float translation = inner.getTranslationY();
                    if (translation != 0 || (dy > 0 && !canScrollVertically(-1)) || (dy < 0 && !canScrollVertically(1))) {
                        float next = translation + dy / 2;
                        // 回到原位后交还给ScrollView滚动
                        if ((translation > 0 && next < 0) || (translation < 0 && next > 0)) {
                            next = 0;
                        }
                        inner.setTranslationY(next);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (inner.getTranslationY() != 0) {
                        inner.animate().translationY(0).setDuration(200);
                    }
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }
}
