/*
 * Single-method listener that receives an int status value through onClicked.
 */
package com.elvario.taoanwang.interfaces;

public interface OrderStatusClicked {
    void onClicked(int status);
}
