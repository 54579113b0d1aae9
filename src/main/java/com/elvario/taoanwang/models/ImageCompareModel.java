/*
 * Carries one numeric score, filled from a JSON key named score through Gson's SerializedName, and
 * makes it Parcelable so it can pass between Android components.
 */
package com.elvario.taoanwang.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import library.cdpdata.com.cdplibrary.bean.BaseModel;

public class ImageCompareModel extends BaseModel implements Parcelable {

    /**
     * Public and mapped to the JSON key score; it defaults to 0.0 if the key is absent.
     */
    @SerializedName("score")public double score;

    public ImageCompareModel(){

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.score);
    }

    /**
     * Reads back the single double that writeToParcel wrote; only score is parcelled, and nothing
     * inherited from BaseModel is.
     */
    protected ImageCompareModel(Parcel in) {
        this.score = in.readDouble();
    }

    public static final Parcelable.Creator<ImageCompareModel> CREATOR = new Parcelable.Creator<ImageCompareModel>() {
        @Override
        public ImageCompareModel createFromParcel(Parcel source) {
            return new ImageCompareModel(source);
        }

        @Override
        public ImageCompareModel[] newArray(int size) {
            return new ImageCompareModel[size];
        }
    };
}
