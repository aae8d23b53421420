// Stand-in for the Baidu map renderer: the map of a MapView. It draws nothing, so it keeps only my
// location, which centres the map.
package com.baidu.mapapi.map;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private MyLocationData mMyLocationData;

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int mapType) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
    }

    public void addOverlay(OverlayOptions options) {
    }

    public void clear() {
    }

    public void hideInfoWindow() {
    }

    /**
     * The stand-in map is centred on my location (0,0 before one is set).
     */
    public Projection getProjection() {
        double latitude = mMyLocationData == null ? 0 : mMyLocationData.latitude;
        double longitude = mMyLocationData == null ? 0 : mMyLocationData.longitude;
        return new Projection(latitude, longitude, mView.getWidth(), mView.getHeight());
    }
}
