/*
 * Holds one income entry: a time string, an integer type code and an integer price. Values come
 * from the three-argument constructor or from the setters.
 */
package com.elvario.taoanwang.models;

public class InComeItemModel {
    private String time;
    private int inComeType;
    private int price;


    /**
     * Leaves time null and both ints at 0 until the setters are called.
     */
    public InComeItemModel(){

    }

    public InComeItemModel(String time,int inComeType,int price){
        this.time = time;
        this.inComeType = inComeType;
        this.price = price;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getInComeType() {
        return inComeType;
    }

    public void setInComeType(int inComeType) {
        this.inComeType = inComeType;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
