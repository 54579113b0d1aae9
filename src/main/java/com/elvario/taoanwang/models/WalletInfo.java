package com.elvario.taoanwang.models;

/**
 * Wallet amounts in cents; state is "normal", "inactive" or "freeze".
 */
public class WalletInfo {
    private long balance;
    private long withdrawingBalance;
    private long availableBalance;
    private int bankAccountId;
    private String state;
    private String stateDesc;

    public long getBalance() {
        return balance;
    }

    public long getWithdrawingBalance() {
        return withdrawingBalance;
    }

    public long getAvailableBalance() {
        return availableBalance;
    }

    public int getBankAccountId() {
        return bankAccountId;
    }

    public String getState() {
        return state;
    }

    public String getStateDesc() {
        return stateDesc;
    }
}
