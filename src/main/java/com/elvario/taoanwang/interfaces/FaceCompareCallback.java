/*
 * Reports either an error message or, on success, a score as a double.
 */
package com.elvario.taoanwang.interfaces;

public interface FaceCompareCallback {
    void onError(String message);
    void onSuccess(double score);
}
