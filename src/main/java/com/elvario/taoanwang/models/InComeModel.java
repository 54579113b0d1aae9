/*
 * Groups the income entries for one day: a day label, a total, and a list of InComeItemModel
 * entries. The total is stored as given and is never computed from the list.
 */
package com.elvario.taoanwang.models;

import java.util.ArrayList;

public class InComeModel {
    private String dayTime;
    private int total;//总价
    /**
     * Starts as an empty list, so the getter returns non-null until setInComeItemModels replaces
     * it, which may set it to null.
     */
    private ArrayList<InComeItemModel> inComeItemModels = new ArrayList<>();


    public InComeModel(){

    }


    /**
     * Sets only the label and the total; the entry list stays the empty default.
     */
    public InComeModel(String dayTime,int total){
        this.dayTime = dayTime;
        this.total = total;
    }

    public String getDayTime() {
        return dayTime;
    }

    public void setDayTime(String dayTime) {
        this.dayTime = dayTime;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<InComeItemModel> getInComeItemModels() {
        return inComeItemModels;
    }

    public void setInComeItemModels(ArrayList<InComeItemModel> inComeItemModels) {
        this.inComeItemModels = inComeItemModels;
    }
}
