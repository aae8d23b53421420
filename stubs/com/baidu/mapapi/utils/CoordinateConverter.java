// Stand-in for the Baidu map renderer: the coordinate converter. The stand-in map works in GPS
// coordinates itself, so a GPS point converts to the same point.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    public enum CoordType {
        GPS
    }

    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        return new LatLng(coord.latitude, coord.longitude);
    }
}
