package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Bills of one day: title is the date "yyyy-MM-dd", amount the day's total in cents.
 */
public class BillDaySection {
    private String title;
    private long amount;
    private ArrayList<BillItem> bills;

    public String getTitle() {
        return title;
    }

    public long getAmount() {
        return amount;
    }

    public ArrayList<BillItem> getBills() {
        return bills;
    }
}
