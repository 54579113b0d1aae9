package com.elvario.taoanwang.models;

/**
 * One bill line: createdTime is "yyyy-MM-dd HH:mm:ss", amount in cents.
 */
public class BillItem {
    private String createdTime;
    private String body;
    private long amount;
    private String state;

    public String getCreatedTime() {
        return createdTime;
    }

    public String getBody() {
        return body;
    }

    public long getAmount() {
        return amount;
    }

    public String getState() {
        return state;
    }
}
