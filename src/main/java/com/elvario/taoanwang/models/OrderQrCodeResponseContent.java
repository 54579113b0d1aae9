/*
 * Pairs an integer code with a data payload; code reads 0 and data null until their setters run.
 */
package com.elvario.taoanwang.models;

public class OrderQrCodeResponseContent {
    private int code;
    private OrderQrCodeResponseModel data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public OrderQrCodeResponseModel getData() {
        return data;
    }

    public void setData(OrderQrCodeResponseModel data) {
        this.data = data;
    }
}
