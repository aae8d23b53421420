// Stand-in for the Baidu map renderer: the map state of a MapView (my location, overlays).
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
    private boolean mMyLocationEnabled;
    private int mMapType = MAP_TYPE_NORMAL;
    private MyLocationData mMyLocationData;
    private MyLocationConfiguration mMyLocationConfiguration;

    BaiduMap(MapView view) {
        mView = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        mMyLocationConfiguration = configuration;
    }

    public void addOverlay(OverlayOptions options) {
        mOverlays.add(options);
    }

    public void clear() {
        mOverlays.clear();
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
