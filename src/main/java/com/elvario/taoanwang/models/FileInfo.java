package com.elvario.taoanwang.models;

/**
 * One uploaded file: name is the uploaded file's name, url where it is stored.
 */
public class FileInfo {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
