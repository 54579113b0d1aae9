package com.elvario.taoanwang.interfaces;

public interface FaceCompareCallback {
    /**
     * On success the comparison result arrives as a double score.
     */
    void onError(String code);
    void onSuccess(double score);
}
