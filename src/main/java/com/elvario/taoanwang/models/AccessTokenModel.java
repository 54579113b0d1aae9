package com.elvario.taoanwang.models;

/**
 * Response wrapper of a token refresh: data is the new access token.
 */
public class AccessTokenModel {
    private int code;
    private String data;

    public String getData() {
        return data;
    }
}
