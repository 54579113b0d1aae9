/*
 * Pairs an integer code with one CncpModel payload, with plain getters and setters and no checks.
 */
package com.elvario.taoanwang.models;

public class CncpContent {

    private int code;
    private CncpModel data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public CncpModel getData() {
        return data;
    }

    public void setData(CncpModel data) {
        this.data = data;
    }
}
