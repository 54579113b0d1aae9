package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Files attached to an order at one step: type is "startWork", "workConfirm" or "workDone".
 */
public class Attachment {
    private String type;
    private ArrayList<MediaFile> files;

    public String getType() {
        return type;
    }

    public ArrayList<MediaFile> getFiles() {
        return files;
    }
}
