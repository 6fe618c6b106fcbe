/*
 * Pairs an int device type with an int resource id for its content. Note that the constructor
 * takes the type first, then the resource id.
 */
package com.obladex.prometheus.models;

public class DeviceContent {

    private int deviceType;
    private int contentResId;

    public DeviceContent(int type, int resId) {
        this.contentResId = resId;
        this.deviceType = type;
    }

    public int getContentResId() {
        return contentResId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setContentResId(int contentResId) {
        this.contentResId = contentResId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

}
