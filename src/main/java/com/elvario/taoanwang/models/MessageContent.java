/*
 * Pairs an integer code with one MessagePageData payload, and exposes both through plain getters
 * and setters without checks.
 */
package com.elvario.taoanwang.models;

public class MessageContent {

    private int code;
    private MessagePageData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public MessagePageData getData() {
        return data;
    }

    public void setData(MessagePageData data) {
        this.data = data;
    }
}
