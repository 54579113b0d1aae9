package com.elvario.taoanwang.models;

/**
 * Result of a card binding: state "1" bound, "3" needs the SMS code, "9" close the page.
 */
public class CncpModel {
    private String state;
    private String stateDesc;
    private int bankAccountId;

    public String getState() {
        return state;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public int getBankAccountId() {
        return bankAccountId;
    }
}
