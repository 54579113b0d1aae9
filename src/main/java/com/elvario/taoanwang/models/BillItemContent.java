/*
 * Pairs an integer code with one BillItemContentData payload; both fields are read and replaced
 * through unchecked getters and setters.
 */
package com.elvario.taoanwang.models;

public class BillItemContent {

    private int code;
    private BillItemContentData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public BillItemContentData getData() {
        return data;
    }

    public void setData(BillItemContentData data) {
        this.data = data;
    }
}
