package com.elvario.taoanwang.models;

/**
 * Record id, with the SMS code when binding a card. Also the data of IdContent.
 */
public class IdModel {
    private int id;
    private String code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
