/*
 * Wraps one ApplicationData under a single data field with plain accessors.
 */
package com.elvario.taoanwang.models;

public class ApplicationContent {
    private ApplicationData data;

    public ApplicationData getData() {
        return data;
    }

    public void setData(ApplicationData data) {
        this.data = data;
    }
}
