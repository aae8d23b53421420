// Stand-in for the EZVIZ camera cloud client: one camera (Parcelable, so a screen can hand it to
// the next). Only the members the app calls.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EZCameraInfo implements Parcelable {

    private String cameraId;
    private String cameraName;
    private int onlineStatus;

    public EZCameraInfo() {
    }

    protected EZCameraInfo(Parcel in) {
        cameraId = in.readString();
        cameraName = in.readString();
        onlineStatus = in.readInt();
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /** The stand-in plays at one level only, so the level is not kept. */
    public void setVideoLevel(int videoLevel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cameraId);
        dest.writeString(cameraName);
        dest.writeInt(onlineStatus);
    }

    public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
        @Override
        public EZCameraInfo createFromParcel(Parcel in) {
            return new EZCameraInfo(in);
        }

        @Override
        public EZCameraInfo[] newArray(int size) {
            return new EZCameraInfo[size];
        }
    };
}
