/*
 * Single-method callback that receives an int id through delete.
 */
package com.elvario.taoanwang.interfaces;

public interface DeleteCallback {
    void delete(int id);
}
