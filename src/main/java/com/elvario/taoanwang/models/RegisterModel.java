package com.elvario.taoanwang.models;

/**
 * Register, reset password and wallet password body; unset fields stay null.
 */
public class RegisterModel {
    private String pincode;
    private String mobile;
    private String password;
    private DeviceTags deviceTags;

    public RegisterModel(String pincode, String mobile, String password, DeviceTags deviceTags) {
        this.pincode = pincode;
        this.mobile = mobile;
        this.password = password;
        this.deviceTags = deviceTags;
    }

    public RegisterModel(String pincode, String mobile, String password) {
        this.pincode = pincode;
        this.mobile = mobile;
        this.password = password;
    }

    public RegisterModel(String password) {
        this.password = password;
    }
}
