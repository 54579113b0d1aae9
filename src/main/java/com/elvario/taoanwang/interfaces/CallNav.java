/*
 * Single-method callback that takes a latitude, a longitude and a destination string.
 */
package com.elvario.taoanwang.interfaces;

public interface CallNav {
    void call(double latitude,double longtude,String destination);
}
