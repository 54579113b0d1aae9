package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * One page of orders; total counts all orders, not only this page.
 */
public class AssignPageData {
    private ArrayList<OrderItem> list;
    private int total;

    public ArrayList<OrderItem> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
