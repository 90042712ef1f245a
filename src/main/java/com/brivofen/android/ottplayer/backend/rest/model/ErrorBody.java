/*
 * Gson model for an error reply: a numeric subcode, which reads as 0 when absent, and a nested
 * error_info object whose description text getDescription unwraps.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class ErrorBody {

    class ErrorInfo {
        @SerializedName("description")
        private String description;

        public String getDescription() {
            return description;
        }
    }

    @SerializedName("error_info")
    private ErrorInfo mErrorInfo;

    @SerializedName("subcode")
    private int subcode;

    /**
     * This returns null when the payload has no "error_info" object.
     */
    public String getDescription() {
        return mErrorInfo != null ? mErrorInfo.getDescription() : null;
    }

    public int getSubcode() {
        return subcode;
    }
}
