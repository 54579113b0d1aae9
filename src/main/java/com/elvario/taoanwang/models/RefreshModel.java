package com.elvario.taoanwang.models;

/**
 * Token refresh request body.
 */
public class RefreshModel {
    private String refreshToken;

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
