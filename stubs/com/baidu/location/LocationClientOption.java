// Stand-in for the Baidu location device options: no location device is driven here, so the
// settings are taken and dropped. Only the members the app calls.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setLocationMode(LocationMode locationMode) {
    }

    public void setProdName(String prodName) {
    }
}
