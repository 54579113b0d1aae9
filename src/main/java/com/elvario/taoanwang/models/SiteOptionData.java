package com.elvario.taoanwang.models;

import java.util.HashMap;

/**
 * Response wrapper of the site options, keyed by option name.
 */
public class SiteOptionData {
    private int code;
    private HashMap<String, SiteOptionSubData> data;

    public HashMap<String, SiteOptionSubData> getData() {
        return data;
    }
}
