package com.elvario.taoanwang.models;

/**
 * Read-only picture of an order.
 */
public class ImageFile {
    private String url;

    public ImageFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
