package com.elvario.taoanwang.interfaces;

public interface FaceCheckInitCallback {
    /**
     * Either onError with a code string or onSuccess with no payload.
     */
    void onError(String code);
    void onSuccess();
}
