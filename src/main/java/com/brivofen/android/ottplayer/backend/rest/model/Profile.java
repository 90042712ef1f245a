/*
 * Gson model for one stream profile entry keyed by upper-case names. Every value arrives as a
 * string, and the two flags become booleans through a case-insensitive match on "yes".
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("AUTOSELECT")
    private String autoselect;

    @SerializedName("NAME")
    private String name;

    @SerializedName("BANDWIDTH")
    private String bandwith;

    @SerializedName("CODECS")
    private String codecs;

    @SerializedName("RESOLUTION")
    private String resolution;

    @SerializedName("DEFAULT")
    private String isDefault;

    public String getName() {
        return name;
    }

    public String getBandwith() {
        return bandwith;
    }

    public String getCodecs() {
        return codecs;
    }

    public String getResolution() {
        return resolution;
    }

    public boolean getAutoselect() {
        // For example, "YES" gives true, while "no", "true" or a missing value give false.
        return autoselect != null && autoselect.equalsIgnoreCase("yes");
    }

    public boolean getIsDefault() {
        return isDefault != null && isDefault.equalsIgnoreCase("yes");
    }

}
