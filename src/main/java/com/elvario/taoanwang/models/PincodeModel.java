package com.elvario.taoanwang.models;

/**
 * SMS code request body; captcha carries the purpose ("register", "resetPassword", ...).
 */
public class PincodeModel {
    private String captcha;
    private String mobile;

    public PincodeModel(String captcha, String mobile) {
        this.captcha = captcha;
        this.mobile = mobile;
    }
}
