package com.elvario.taoanwang.models;

/**
 * What an uploaded file belongs to; sent as multipart text parts.
 */
public class RefObject {
    private String refObjectType;
    private String refObjectId;

    public RefObject(String refObjectType, String refObjectId) {
        this.refObjectType = refObjectType;
        this.refObjectId = refObjectId;
    }

    public String getRefObjectType() {
        return refObjectType;
    }

    public String getRefObjectId() {
        return refObjectId;
    }
}
