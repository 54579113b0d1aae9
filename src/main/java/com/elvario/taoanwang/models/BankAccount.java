package com.elvario.taoanwang.models;

/**
 * Bound bank card; account is the card number.
 */
public class BankAccount {
    private int id;
    private String account;
    private String bankName;
    private String bankLogoUrl;
    private String cardType;

    public int getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankLogoUrl() {
        return bankLogoUrl;
    }

    public String getCardType() {
        return cardType;
    }
}
