/*
 * Generic Gson model whose data object maps string keys to lists of T. Gson needs the full
 * parameterised type to build T elements.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class EPGVODResponse<T> {

    @SerializedName("status")
    private int status;

    @SerializedName("data")
    private Map<String, List<T>> epgsVod;

    public int getStatus() {
        return status;
    }

    public Map<String, List<T>> getEpgsVod() {
        return epgsVod;
    }

}
