package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Bills grouped by day.
 */
public class BillItemContentData {
    private ArrayList<BillDaySection> list;

    public ArrayList<BillDaySection> getList() {
        return list;
    }
}
