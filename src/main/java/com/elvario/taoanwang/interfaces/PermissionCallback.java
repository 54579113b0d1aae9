package com.elvario.taoanwang.interfaces;

public interface PermissionCallback {
    /**
     * The boolean reports whether a permission request may still be made.
     */
    void callback(boolean canRequest);
}
