package com.elvario.taoanwang.models;

/**
 * Attaches an uploaded file to an order: fileType "image" or "video", type the order step.
 */
public class UploadAttachmentModel {
    private String fileType;
    private String type;
    private String url;

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
