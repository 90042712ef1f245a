/*
 * Gson model for a subcategory: an int id, a minor category name and an int position, all
 * replaceable through setters after parsing.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class Subcategory {
    @SerializedName("id")
    private int id;
    @SerializedName("minor_category")
    private String minorCategory;
    /**
     * The position is stored as given. Nothing in this class sorts by it or checks its range.
     */
    @SerializedName("position")
    private int position;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMinorCategory() {
        return minorCategory;
    }

    public void setMinorCategory(String minorCategory) {
        this.minorCategory = minorCategory;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
