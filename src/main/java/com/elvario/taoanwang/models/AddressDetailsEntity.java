/*
 * Holds the top-level list of provinces as ProvinceEntity items, read and replaced whole through
 * its getter and setter.
 */
package com.elvario.taoanwang.models;

import java.util.ArrayList;

public class AddressDetailsEntity {
    private ArrayList<ProvinceEntity> Provinces;

    public ArrayList<ProvinceEntity> getProvinces() {
        return Provinces;
    }

    public void setProvinces(ArrayList<ProvinceEntity> provinces) {
        Provinces = provinces;
    }
}
