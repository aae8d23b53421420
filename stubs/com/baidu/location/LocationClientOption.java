// Stand-in for the Baidu location device options: the settings are kept and nothing else; no
// location device is driven here. Only the members the app calls.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    private boolean openGps;
    private String coorType;
    private LocationMode locationMode;
    private String prodName;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }
}
