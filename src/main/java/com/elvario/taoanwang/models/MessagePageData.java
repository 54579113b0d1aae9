package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * One page of messages; total counts all messages, not only this page.
 */
public class MessagePageData {
    private ArrayList<MessageModel> list;
    private int total;

    public ArrayList<MessageModel> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }
}
