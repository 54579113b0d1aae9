package com.elvario.taoanwang.models;

/**
 * Worker account. onlineState is "online" when taking orders.
 */
public class Account {
    private boolean verified;
    private String mobile;
    private String onlineState;
    private float scores;
    private String applicationArchiveNo;

    public boolean isVerified() {
        return verified;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOnlineState() {
        return onlineState;
    }

    public float getScores() {
        return scores;
    }

    public String getApplicationArchiveNo() {
        return applicationArchiveNo;
    }
}
