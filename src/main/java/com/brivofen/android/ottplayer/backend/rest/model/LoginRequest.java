/*
 * The login request body, which Gson writes under each @SerializedName key. It has setters only,
 * so callers fill it before sending it. rememberme is a primitive int and is written as 0 when
 * never set.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("email")
    private String email;
    @SerializedName("password")
    private String password;
    @SerializedName("grant_type")
    private String grantType;
    @SerializedName("rememberme")
    private int rememberme;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setRememberme(int rememberme) {
        this.rememberme = rememberme;
    }
}
