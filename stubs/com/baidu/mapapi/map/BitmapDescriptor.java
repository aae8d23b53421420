// Stand-in for the Baidu map renderer: a picture for a marker. Nothing is drawn, so nothing is kept.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}
