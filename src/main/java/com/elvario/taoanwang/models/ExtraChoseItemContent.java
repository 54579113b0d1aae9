/*
 * Pairs an integer code with one ExtraChosePageData payload; both fields are read and replaced
 * through unchecked getters and setters.
 */
package com.elvario.taoanwang.models;

public class ExtraChoseItemContent {

    private int code;
    private ExtraChosePageData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public ExtraChosePageData getData() {
        return data;
    }

    public void setData(ExtraChosePageData data) {
        this.data = data;
    }
}
