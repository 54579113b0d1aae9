package com.elvario.taoanwang.models;

/**
 * Device information sent with the register body.
 */
public class DeviceTags {
    private String phoneModel;
    private String os;
    private String resolution;
    private String deviceId;

    public DeviceTags(String phoneModel, String os, String resolution, String deviceId) {
        this.phoneModel = phoneModel;
        this.os = os;
        this.resolution = resolution;
        this.deviceId = deviceId;
    }
}
