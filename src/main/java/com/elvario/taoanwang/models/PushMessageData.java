/*
 * Carries four values from a push message, three int ids and a state string, and makes them
 * Parcelable so they can be passed between Android components. writeToParcel writes them as int,
 * int, string, int, and the protected constructor reads them back in that same order. Both must
 * change together.
 */
package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessageData implements Parcelable {
    // 工单编号
    private int orderId;
    // 收款单编号
    private int applicationId;
    // 状态
    private String state;
    // 提现申请编号
    private int withdrawApplicationId;

    /**
     * Leaves the three ids at 0 and state null, so an id of 0 cannot be told apart from one never
     * set.
     */
    public PushMessageData() {
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getWithdrawApplicationId() {
        return withdrawApplicationId;
    }

    public void setWithdrawApplicationId(int withdrawApplicationId) {
        this.withdrawApplicationId = withdrawApplicationId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is ignored, and the protected constructor relies on this exact order of values.
        dest.writeInt(this.orderId);
        dest.writeInt(this.applicationId);
        dest.writeString(this.state);
        dest.writeInt(this.withdrawApplicationId);
    }

    /**
     * A mismatch here would shift values; for example, reading state before applicationId would
     * misread the string's bytes as ints.
     */
    protected PushMessageData(Parcel in) {
        this.orderId = in.readInt();
        this.applicationId = in.readInt();
        this.state = in.readString();
        this.withdrawApplicationId = in.readInt();
    }

    /**
     * Android finds this by the name CREATOR, and createFromParcel delegates to the protected
     * constructor.
     */
    public static final Parcelable.Creator<PushMessageData> CREATOR = new Parcelable.Creator<PushMessageData>() {
        @Override
        public PushMessageData createFromParcel(Parcel source) {
            return new PushMessageData(source);
        }

        @Override
        public PushMessageData[] newArray(int size) {
            return new PushMessageData[size];
        }
    };
}
