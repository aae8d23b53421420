// Stand-in for the Baidu map renderer: a circle over the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

    private int mFillColor;
    private LatLng mCenter;
    private int mRadius;

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    public CircleOptions radius(int radius) {
        mRadius = radius;
        return this;
    }
}
