// Stand-in for the esafirm image picker library (not served): how the picker returns; only ALL is used.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    /**
     * Only ALL exists here; the library's enum also has NONE, CAMERA_ONLY and GALLERY_ONLY.
     */
    ALL
}
