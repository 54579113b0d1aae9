package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Catalogue of extra service fees to choose from.
 */
public class ExtraChosePageData {
    private ArrayList<ExtraFee> list;

    public ArrayList<ExtraFee> getList() {
        return list;
    }
}
