package com.elvario.taoanwang.models;

/**
 * Bank in the bank list.
 */
public class BankInfoItem {
    private String name;
    private String code;
    private String logoUrl;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getLogoUrl() {
        return logoUrl;
    }
}
