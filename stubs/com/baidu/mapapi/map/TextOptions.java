// Stand-in for the Baidu map renderer: a text label over the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {

    private int mBgColor;
    private int mFontSize;
    private int mFontColor;
    private String mText;
    private LatLng mPosition;

    public TextOptions bgColor(int color) {
        mBgColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        mFontSize = size;
        return this;
    }

    public TextOptions fontColor(int color) {
        mFontColor = color;
        return this;
    }

    public TextOptions text(String text) {
        mText = text;
        return this;
    }

    public TextOptions position(LatLng position) {
        mPosition = position;
        return this;
    }
}
