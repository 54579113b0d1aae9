package com.elvario.taoanwang.interfaces;

public interface FaceCheckInitCallback {
    /**
     * Either onError with a message string or onSuccess with no payload.
     */
    void onError(String message);
    void onSuccess();
}
