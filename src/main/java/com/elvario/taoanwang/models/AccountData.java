package com.elvario.taoanwang.models;

/**
 * Tokens and worker account returned by login and register.
 */
public class AccountData {
    private String token;
    private String refreshToken;
    private Account account;

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Account getAccount() {
        return account;
    }
}
