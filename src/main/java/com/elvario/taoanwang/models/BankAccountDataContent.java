/*
 * Pairs an integer code with a single BankAccount payload, and exposes both through plain getters
 * and setters without checks.
 */
package com.elvario.taoanwang.models;

public class BankAccountDataContent {

    private int code;
    private BankAccount data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public BankAccount getData() {
        return data;
    }

    public void setData(BankAccount data) {
        this.data = data;
    }
}
