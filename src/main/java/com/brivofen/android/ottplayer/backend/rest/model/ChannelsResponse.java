/*
 * Gson model of the channel list reply: a numeric status and a map from string keys to Channel,
 * returned by getData.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ChannelsResponse {

    @SerializedName("status")
    private long status;

    /**
     * Null when data is absent.
     */
    @SerializedName("data")
    private Map<String, Channel> channels;


    public long getStatus() {
        return status;
    }

    public Map<String, Channel> getData() {
        return channels;
    }


}
