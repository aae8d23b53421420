// Stand-in for the Baidu map renderer: the map's control settings.
package com.baidu.mapapi.map;

public class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }
}
