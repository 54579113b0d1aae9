package com.elvario.taoanwang.interfaces;

public interface PermissionCallback {
    /**
     * The boolean reports whether the requested permissions are granted.
     */
    void callback(boolean granted);
}
