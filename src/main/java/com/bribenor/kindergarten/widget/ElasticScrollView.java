package com.bribenor.kindergarten.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 有弹性的ScrollView: the camera list scrolls in it as in a plain ScrollView; no caller needs the
 * elastic pull past the ends.
 */
public class ElasticScrollView extends ScrollView {

    public ElasticScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
