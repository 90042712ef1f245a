/*
 * The login answer as Gson reads it: a numeric status and, under "data", the token details.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("status")
    private long status;

    @SerializedName("data")
    private LoginData data;

    public long getStatus() {
        return status;
    }

    public LoginData getData() {
        return data;
    }
}
