package com.elvario.taoanwang.models;

/**
 * Image or video of an order. id -1 means a local file not yet uploaded; a null url marks the add
 * tile.
 */
public class MediaFile {
    private int id;
    private String fileType;
    private String url;

    public MediaFile() {
    }

    public MediaFile(int id, String fileType, String url) {
        this.id = id;
        this.fileType = fileType;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
