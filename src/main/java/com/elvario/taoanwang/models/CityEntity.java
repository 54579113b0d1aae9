/*
 * Holds a city name and its list of AreaEntity entries; the list stays null until set, since no
 * default is assigned.
 */
package com.elvario.taoanwang.models;

import java.util.List;

public class CityEntity {
    private String Name;
    private List<AreaEntity> Area;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public List<AreaEntity> getArea() {
        return Area;
    }

    public void setArea(List<AreaEntity> area) {
        Area = area;
    }
}
