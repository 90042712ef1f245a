/*
 * Gson model of a category reply: a numeric status and a map from string keys to Category objects,
 * which getData returns.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class CategoryResponse {


    @SerializedName("status")
    private long status;

    /**
     * Null when the reply has no data key.
     */
    @SerializedName("data")
    private Map<String, Category> categories;


    public long getStatus() {
        return status;
    }

    public Map<String, Category> getData() {
        return categories;
    }


}
