package com.elvario.taoanwang.models;

/**
 * Login request body.
 */
public class LoginModel {
    private String mobile;
    private String password;

    public LoginModel(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }
}
