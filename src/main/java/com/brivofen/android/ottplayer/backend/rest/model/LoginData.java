/*
 * Holds the login endpoint's token answer as Gson reads it. LeanbackPlayerAdapter sends the access
 * token as a Bearer header on stream requests. The Integer fields stay null when their JSON key is
 * absent, and only the token and expiresIn can be changed afterwards.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class LoginData {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    private Integer expiresIn;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("scope")
    private String scope;
    @SerializedName("forced_expire")
    private Integer forcedExpire;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getScope() {
        return scope;
    }

    public Integer getForcedExpire() {
        return forcedExpire;
    }
}
