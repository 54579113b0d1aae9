// Stand-in for the esafirm image picker library (not served): a picked or taken image, by file path.
package com.esafirm.imagepicker.model;

/**
 * Only the path is kept here; the library's Image also carries an id and a name.
 */
public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
