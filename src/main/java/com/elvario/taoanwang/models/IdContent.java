package com.elvario.taoanwang.models;

/**
 * Response wrapper carrying the id of a created or updated record.
 */
public class IdContent {
    private int code;
    private IdModel data;

    public IdModel getData() {
        return data;
    }
}
