// Stand-in for the Baidu map renderer: the base of everything drawn over the map. The
// stand-in draws nothing, so the options keep nothing.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
