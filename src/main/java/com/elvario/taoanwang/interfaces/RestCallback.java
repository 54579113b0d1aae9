/*
 * Reports either a response string on success or an ErrorMessage on failure.
 */
package com.elvario.taoanwang.interfaces;

import com.elvario.taoanwang.errors.ErrorMessage;

public interface RestCallback {
    void onSuccess(String response);
    void onError(ErrorMessage message);
}
