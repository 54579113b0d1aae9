package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra service fee line, price in cents. The editable flags come with catalogue items.
 */
public class ExtraFee implements Parcelable {
    private String name;
    private long price;
    private boolean nameEditable;
    private boolean priceEditable;

    public ExtraFee() {
    }

    public ExtraFee(String name, long price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public long getPrice() {
        return price;
    }

    public boolean isNameEditable() {
        return nameEditable;
    }

    public boolean isPriceEditable() {
        return priceEditable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.price);
        dest.writeByte(this.nameEditable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.priceEditable ? (byte) 1 : (byte) 0);
    }

    protected ExtraFee(Parcel in) {
        this.name = in.readString();
        this.price = in.readLong();
        this.nameEditable = in.readByte() != 0;
        this.priceEditable = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ExtraFee> CREATOR = new Parcelable.Creator<ExtraFee>() {
        @Override
        public ExtraFee createFromParcel(Parcel source) {
            return new ExtraFee(source);
        }

        @Override
        public ExtraFee[] newArray(int size) {
            return new ExtraFee[size];
        }
    };
}
