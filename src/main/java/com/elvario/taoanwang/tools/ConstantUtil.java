/*
 * Holds shared Intent extra keys, a result code, and the fixed list of payment choices offered for
 * order QR codes.
 */
package com.elvario.taoanwang.tools;

import com.elvario.taoanwang.models.QRPayType;

import java.util.ArrayList;

public class ConstantUtil {
    public static final String BIND_CARD_ID = "bind_card_id";
    public static final int ORDER_CLICK_DONE_RESULT_CODE = 20;
    public static final String ORDER_DONE_BACK = "order_done_back";
    public static final String QR_CODE_URL = "qr_code_url";

    /**
     * Builds a new list on every call, so callers may change it freely; the "4" entry always comes
     * before the "0" entry.
     */
    public static ArrayList<QRPayType> getQRPayTypeArr() {
        ArrayList<QRPayType> qrPayTypeArrayList = new ArrayList<>();
        qrPayTypeArrayList.add(new QRPayType("微信", "4"));
        qrPayTypeArrayList.add(new QRPayType("线下收款", "0"));
        return qrPayTypeArrayList;
    }
}
