/*
 * Holds one device's position as latitude, longitude and a radius that defaults to 10, plus a date
 * string. The two-argument constructor parses "lat:lon" text in the same form toString writes, so
 * "31.2:121.5" gives latitude 31.2 and longitude 121.5, and toString returns it unchanged.
 */
package com.bribenor.kindergarten.utils;

public class LocationData {
    private String mDeviceId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;

    private String mDate;

    public LocationData(String deviceId) {
        mDeviceId = deviceId;
        mRadius = 10;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public LocationData(String deviceId, String data) {
        this(deviceId);
        // Text without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        String[] chunk = data.split(":");
        mLatitude = Double.parseDouble(chunk[0]);
        mLongitude = Double.parseDouble(chunk[1]);
    }

    @Override
    public String toString() {
        return new StringBuffer().append(mLatitude).append(":").append(mLongitude).toString();
    }
}
