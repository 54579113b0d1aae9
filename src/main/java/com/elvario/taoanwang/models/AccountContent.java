package com.elvario.taoanwang.models;

/**
 * Response wrapper of login and register: code is the result code, data the tokens and account.
 */
public class AccountContent {
    private int code;
    private AccountData data;

    public AccountData getData() {
        return data;
    }
}
