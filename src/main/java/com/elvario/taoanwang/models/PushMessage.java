package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Push data message: title and body are shown, action with data decides where a tap leads.
 */
public class PushMessage implements Parcelable {
    private String title;
    private String body;
    private String action;
    private PushMessageData data;

    public PushMessage() {
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAction() {
        return action;
    }

    public PushMessageData getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.action);
        dest.writeParcelable(this.data, flags);
    }

    protected PushMessage(Parcel in) {
        this.title = in.readString();
        this.body = in.readString();
        this.action = in.readString();
        this.data = in.readParcelable(PushMessageData.class.getClassLoader());
    }

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
