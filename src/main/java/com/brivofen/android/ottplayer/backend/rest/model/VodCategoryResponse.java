/*
 * Gson model for a reply holding a long status and a data object whose string keys map to
 * VodCategory entries.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class VodCategoryResponse {
    @SerializedName("status")
    private long status;

    @SerializedName("data")
    private Map<String, VodCategory> data;

    public long getStatus() {
        return status;
    }

    public Map<String, VodCategory> getData() {
        return data;
    }
}
