/*
 * Gson model of an EPG reply: an integer status and the list of EPG entries under data. getEpgs
 * returns null when data is absent.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EPGResponseNew {

    @SerializedName("status")
    private int status;

    @SerializedName("data")
    private List<EPG> epgs;

    public int getStatus() {
        return status;
    }

    public List<EPG> getEpgs() {
        return epgs;
    }
}
