package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Response wrapper of a file upload: data lists the stored files in upload order.
 */
public class FilesContent {
    private int code;
    private ArrayList<FileInfo> data;

    public ArrayList<FileInfo> getData() {
        return data;
    }
}
