// Stand-in for the Baidu map renderer: the base of everything drawn over the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
