/*
 * Gson model for a published app version: a download URL, a version string and an int code.
 * Instances order first by the two numbers VersionHelper.components derives from the version
 * string, then by code.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.VersionHelper;

public class VersionInfo implements Comparable<VersionInfo> {
    @SerializedName("downloadUrl")
    private String downloadUrl;

    @SerializedName("version")
    private String version;

    @SerializedName("code")
    private int code;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int compareTo(VersionInfo o) {
        // Each pair is compared first element first, then second, then code. For example, if both
        // versions give the pair (2, 3), codes 10 and 12 return -1. The comparisons use < and >,
        // so the boxed Integers are compared by value.
        Pair<Integer, Integer> me = VersionHelper.components(version);
        Pair<Integer, Integer> them = VersionHelper.components(o.version);
        if (me.first > them.first) {
            return 1;
        } else if (me.first < them.first) {
            return -1;
        } else {
            if (me.second > them.second) {
                return 1;
            } else if (me.second < them.second) {
                return -1;
            } else {
                if (code > o.code) {
                    return 1;
                } else if (code < o.code) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }
}
