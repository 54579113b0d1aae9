/*
 * Single-method callback that receives an order id as an int.
 */
package com.elvario.taoanwang.interfaces;

public interface CallVideo {
    void call(int orderId);
}
