package com.elvario.taoanwang.models;

/**
 * Pay QR code request; prePayAmount in cents.
 */
public class GetQRCodeRequestModel {
    private int id;
    private String payType;
    private long prePayAmount;
    private String secPayType;

    public void setId(int id) {
        this.id = id;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setPrePayAmount(long prePayAmount) {
        this.prePayAmount = prePayAmount;
    }

    public void setSecPayType(String secPayType) {
        this.secPayType = secPayType;
    }
}
