/*
 * Models a lock item that can hold nested child Lock items, which forms a tree, and makes the
 * whole tree Parcelable. writeToParcel writes the scalar fields first and then the children
 * through writeTypedList. The Parcel constructor reads them back in the same order and rebuilds
 * the children recursively through CREATOR. Prices are longs, and the selection flag travels as a
 * single byte.
 */
package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Lock implements Parcelable {

    private int id;
    private String no;
    private String type;
    private String name;

    private String enName;
    /**
     * Selection state, which is parcelled along with the other fields, so it survives a round
     * trip.
     */
    private boolean isSelected;
    /**
     * Four long price fields, written and read back in the order onsite, onsite set, valuation,
     * valuation set.
     */
    private long onsitePrice;
    private long onsiteSetPrice;
    private long valuationPrice;
    private long valuationSetPrice;

    /**
     * Child nodes of the same type. The list is null until set, and it is parcelled recursively,
     * so each level of nesting adds one level of recursion on both write and read.
     */
    private ArrayList<Lock> children;

    public Lock(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Lock> getChildren() {
        return children;
    }

    public void setChildren(ArrayList<Lock> children) {
        this.children = children;
    }

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public long getOnsitePrice() {
        return onsitePrice;
    }

    public void setOnsitePrice(long onsitePrice) {
        this.onsitePrice = onsitePrice;
    }

    public long getOnsiteSetPrice() {
        return onsiteSetPrice;
    }

    public void setOnsiteSetPrice(long onsiteSetPrice) {
        this.onsiteSetPrice = onsiteSetPrice;
    }

    public long getValuationPrice() {
        return valuationPrice;
    }

    public void setValuationPrice(long valuationPrice) {
        this.valuationPrice = valuationPrice;
    }

    public long getValuationSetPrice() {
        return valuationSetPrice;
    }

    public void setValuationSetPrice(long valuationSetPrice) {
        this.valuationSetPrice = valuationSetPrice;
    }

    /**
     * flags is not consulted; the scalars go first, and the child list goes last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.no);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.enName);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeLong(this.onsitePrice);
        dest.writeLong(this.onsiteSetPrice);
        dest.writeLong(this.valuationPrice);
        dest.writeLong(this.valuationSetPrice);
        // Android's writeTypedList records the list's size, or a null marker, and then writes each
        // child through that child's own writeToParcel.
        dest.writeTypedList(this.children);
    }

    /**
     * Reads values in the exact order they were written, from the id through the four prices, and
     * then reads the children.
     */
    protected Lock(Parcel in) {
        this.id = in.readInt();
        this.no = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.enName = in.readString();
        this.isSelected = in.readByte() != 0;
        this.onsitePrice = in.readLong();
        this.onsiteSetPrice = in.readLong();
        this.valuationPrice = in.readLong();
        this.valuationSetPrice = in.readLong();
        // Reads the size recorded above and rebuilds each child with CREATOR; if a null list was
        // written, this field comes back as null.
        this.children = in.createTypedArrayList(Lock.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Also used by createTypedArrayList above, so the same creator rebuilds both root and child
     * nodes.
     */
    public static final Parcelable.Creator<Lock> CREATOR = new Parcelable.Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel source) {
            return new Lock(source);
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };
}
