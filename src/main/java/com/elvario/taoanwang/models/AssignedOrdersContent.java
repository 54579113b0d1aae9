/*
 * Pairs an integer code with one AssignPageData payload, and exposes both through plain getters
 * and setters without checks.
 */
package com.elvario.taoanwang.models;

public class AssignedOrdersContent {

    private int code;
    private AssignPageData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public AssignPageData getData() {
        return data;
    }

    public void setData(AssignPageData data) {
        this.data = data;
    }
}
