// Stand-in for the Baidu map renderer: screen point to map point. The stand-in map has a fixed
// scale of 1e-5 degree per pixel around the centre of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    private static final double DEGREES_PER_PIXEL = 1e-5;

    private final double mCenterLatitude;
    private final double mCenterLongitude;
    private final int mWidth;
    private final int mHeight;

    Projection(double centerLatitude, double centerLongitude, int width, int height) {
        mCenterLatitude = centerLatitude;
        mCenterLongitude = centerLongitude;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mCenterLatitude - (point.y - mHeight / 2) * DEGREES_PER_PIXEL,
                mCenterLongitude + (point.x - mWidth / 2) * DEGREES_PER_PIXEL);
    }
}
