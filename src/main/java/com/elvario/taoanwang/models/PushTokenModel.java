package com.elvario.taoanwang.models;

/**
 * Push token upload body.
 */
public class PushTokenModel {
    private String token;

    public PushTokenModel(String token) {
        this.token = token;
    }
}
