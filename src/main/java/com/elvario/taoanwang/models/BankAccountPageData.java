package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * List of the worker's bank cards.
 */
public class BankAccountPageData {
    private ArrayList<BankAccount> list;

    public ArrayList<BankAccount> getList() {
        return list;
    }
}
