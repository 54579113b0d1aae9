package com.elvario.taoanwang.models;

import java.io.Serializable;

/**
 * Pay method offered in the chooser: type "4" WeChat, "0" offline payment.
 */
public class QRPayType implements Serializable {
    private String title;
    private String type;

    public QRPayType(String title, String type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
