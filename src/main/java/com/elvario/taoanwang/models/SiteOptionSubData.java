package com.elvario.taoanwang.models;

/**
 * Value of one site option.
 */
public class SiteOptionSubData {
    private String value;

    public String getValue() {
        return value;
    }
}
