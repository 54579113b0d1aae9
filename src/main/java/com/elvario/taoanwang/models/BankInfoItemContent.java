/*
 * Pairs an integer code with one BankInfoPageData payload, and exposes both through plain getters
 * and setters without checks.
 */
package com.elvario.taoanwang.models;

public class BankInfoItemContent {

    private int code;
    private BankInfoPageData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public BankInfoPageData getData() {
        return data;
    }

    public void setData(BankInfoPageData data) {
        this.data = data;
    }
}
