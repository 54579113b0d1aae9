/*
 * Pairs an integer code with one BankAccountPageData payload; both fields are read and replaced
 * through unchecked getters and setters.
 */
package com.elvario.taoanwang.models;

public class BankAccountContent {

    private int code;
    private BankAccountPageData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public BankAccountPageData getData() {
        return data;
    }

    public void setData(BankAccountPageData data) {
        this.data = data;
    }
}
