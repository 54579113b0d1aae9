package com.elvario.taoanwang.models;

/**
 * Response wrapper of the lock (product category) tree.
 */
public class LockContent {
    private int code;
    private LockData data;

    public LockData getData() {
        return data;
    }
}
