// Stand-in for the Baidu map renderer: a circle over the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(int radius) {
        return this;
    }
}
