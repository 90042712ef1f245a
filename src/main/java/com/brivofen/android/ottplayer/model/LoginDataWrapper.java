/*
 * Read-only view over a LoginData token record. It either wraps a record passed in or builds one
 * from an access token and its expiry, and every getter delegates to that record.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.LoginData;

public class LoginDataWrapper {

    private LoginData loginData;

    public LoginDataWrapper(LoginData loginData) {
        this.loginData = loginData;
    }

    /**
     * Token type, scope and forced expiry are not set here, so their getters return whatever a
     * newly constructed LoginData holds.
     */
    public LoginDataWrapper(String accessToken, Integer expiresIn) {
        this.loginData = new LoginData();
        this.loginData.setAccessToken(accessToken);
        this.loginData.setExpiresIn(expiresIn);
    }

    public String getAccessToken() {
        return loginData.getAccessToken();
    }

    public Integer getExpiresIn() {
        return loginData.getExpiresIn();
    }

    public String getTokenType() {
        return loginData.getTokenType();
    }

    public String getScope() {
        return loginData.getScope();
    }

    public Integer getForcedExpire() {
        return loginData.getForcedExpire();
    }

}
