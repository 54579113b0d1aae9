package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * List of the banks a card can belong to.
 */
public class BankInfoPageData {
    private ArrayList<BankInfoItem> list;

    public ArrayList<BankInfoItem> getList() {
        return list;
    }
}
