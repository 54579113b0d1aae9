package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Inbox message: type "system" or an order message, createdTime "yyyy-MM-dd HH:mm:ss".
 */
public class MessageModel implements Parcelable {
    private String type;
    private String content;
    private String createdTime;

    public MessageModel() {
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeString(this.content);
        dest.writeString(this.createdTime);
    }

    protected MessageModel(Parcel in) {
        this.type = in.readString();
        this.content = in.readString();
        this.createdTime = in.readString();
    }

    public static final Parcelable.Creator<MessageModel> CREATOR = new Parcelable.Creator<MessageModel>() {
        @Override
        public MessageModel createFromParcel(Parcel source) {
            return new MessageModel(source);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }
    };
}
