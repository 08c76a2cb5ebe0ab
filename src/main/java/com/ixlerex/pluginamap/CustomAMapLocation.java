/*
 * Holds one location answer for JavaScript: makeChange copies the fix and status fields from an
 * AMap location, and the setters let a caller put a permission error in place of a fix. fastjson
 * names the keys after the getters, so isDeniedPermissionAndNoAsk gives
 * "deniedPermissionAndNoAsk".
 */
package com.ixlerex.pluginamap;

import com.amap.api.location.AMapLocation;

/**
 * What the location callbacks send to JavaScript, serialised as JSON through its getters.
 */
public class CustomAMapLocation {

    private int errorCode;
    private String errorInfo;
    /**
     * Set only through its setter; makeChange leaves it false.
     */
    private boolean deniedPermissionAndNoAsk;
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private float speed;
    private float bearing;
    private long time;
    private int locationType;
    private String address;

    /**
     * Copies the fix, including the time that the caller set on it just before.
     */
    public static CustomAMapLocation makeChange(AMapLocation location) {
        // The permission flag is not copied, because a location from the SDK does not carry it.
        CustomAMapLocation custom = new CustomAMapLocation();
        custom.errorCode = location.getErrorCode();
        custom.errorInfo = location.getErrorInfo();
        custom.latitude = location.getLatitude();
        custom.longitude = location.getLongitude();
        custom.accuracy = location.getAccuracy();
        custom.altitude = location.getAltitude();
        custom.speed = location.getSpeed();
        custom.bearing = location.getBearing();
        // Milliseconds as the location reports them; the tests expect a value above zero.
        custom.time = location.getTime();
        custom.locationType = location.getLocationType();
        custom.address = location.getAddress();
        return custom;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Used together with setErrorInfo to answer without a fix, for example error 12 after a
     * permission denial.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isDeniedPermissionAndNoAsk() {
        return deniedPermissionAndNoAsk;
    }

    public void setDeniedPermissionAndNoAsk(boolean deniedPermissionAndNoAsk) {
        this.deniedPermissionAndNoAsk = deniedPermissionAndNoAsk;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public long getTime() {
        return time;
    }

    public int getLocationType() {
        return locationType;
    }

    public String getAddress() {
        return address;
    }
}
