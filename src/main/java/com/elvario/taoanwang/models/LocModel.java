package com.elvario.taoanwang.models;

/**
 * Current location sent when going online or offline and at order steps.
 */
public class LocModel {
    private double lat;
    private double lng;
    private String address;
    private String deviceNo;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }
}
