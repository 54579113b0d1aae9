/*
 * Pairs an integer code with a WalletInfo payload, both plain fields set through setters.
 */
package com.elvario.taoanwang.models;

public class WalletInfoContent {
    private int code;
    private WalletInfo data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public WalletInfo getData() {
        return data;
    }

    public void setData(WalletInfo data) {
        this.data = data;
    }
}
