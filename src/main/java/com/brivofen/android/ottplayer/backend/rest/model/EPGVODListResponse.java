/*
 * Gson model for a reply whose int status sits beside a data array that becomes a list of EPGVOD
 * entries.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EPGVODListResponse {

    @SerializedName("status")
    private int status;

    @SerializedName("data")
    private List<EPGVOD> data;

    public int getStatus() {
        return status;
    }

    public List<EPGVOD> getData() {
        return data;
    }
}
