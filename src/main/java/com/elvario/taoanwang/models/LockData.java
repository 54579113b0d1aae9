/*
 * Wraps a list of Lock items; the package-private list field stays null until setList is called.
 */
package com.elvario.taoanwang.models;

import java.util.ArrayList;

public class LockData {
    ArrayList<Lock> list;
    public LockData(){

    }

    public ArrayList<Lock> getList() {
        return list;
    }

    public void setList(ArrayList<Lock> list) {
        this.list = list;
    }
}
