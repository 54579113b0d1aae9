package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Finish-work body: pictures, extra fees, location and comments.
 */
public class BillModel {
    private String image1Url;
    private String image2Url;
    private String image3Url;
    private String image4Url;
    private String image5Url;
    private ArrayList<ExtraFee> extraServiceItems;
    private double lat;
    private double lng;
    private String comments;

    public void setImage1Url(String image1Url) {
        this.image1Url = image1Url;
    }

    public void setImage2Url(String image2Url) {
        this.image2Url = image2Url;
    }

    public void setImage3Url(String image3Url) {
        this.image3Url = image3Url;
    }

    public void setImage4Url(String image4Url) {
        this.image4Url = image4Url;
    }

    public void setImage5Url(String image5Url) {
        this.image5Url = image5Url;
    }

    public void setExtraServiceItems(ArrayList<ExtraFee> extraServiceItems) {
        this.extraServiceItems = extraServiceItems;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
