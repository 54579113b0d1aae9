/*
 * Single-method callback that receives a phone number as a string.
 */
package com.elvario.taoanwang.interfaces;

public interface CallPhone {
    void call(String phone);
}
