/*
 * Gson model of the channel categories reply: a numeric status and a map of string keys to
 * ChannelCategory, returned by getData.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ChannelCategoriesResponse {

    @SerializedName("status")
    private long status;

    /**
     * Null when data is absent.
     */
    @SerializedName("data")
    private Map<String, ChannelCategory> categories;


    public long getStatus() {
        return status;
    }

    public Map<String, ChannelCategory> getData() {
        return categories;
    }



}
