/*
 * Reports either a token string on success or an error string.
 */
package com.elvario.taoanwang.interfaces;

public interface GetPushTokenCallback {
    void onSuccess(String token);
    void onError(String error);
}
