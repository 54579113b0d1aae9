/*
 * Holds a single area name, read and set through plain accessors.
 */
package com.elvario.taoanwang.models;

public class AreaEntity {
    private String Name;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }
}
