/*
 * Holds a title and an int icon id set only by the constructor; the empty constructor leaves them
 * null and 0.
 */
package com.elvario.taoanwang.tools;

public class MineTitleModel {

    private String title;
    private int iconId;

    public MineTitleModel(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }


    public MineTitleModel() {
    }


    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }


}
