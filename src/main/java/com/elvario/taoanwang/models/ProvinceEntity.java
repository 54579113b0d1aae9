/*
 * Setters store references, so setCity keeps the caller's own list and later changes to it show
 * through getCity.
 */
package com.elvario.taoanwang.models;

import java.util.ArrayList;

/**
 * Province with its cities.
 */
public class ProvinceEntity {
    private String Name;
    private ArrayList<CityEntity> City;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ArrayList<CityEntity> getCity() {
        return City;
    }

    public void setCity(ArrayList<CityEntity> city) {
        City = city;
    }
}
