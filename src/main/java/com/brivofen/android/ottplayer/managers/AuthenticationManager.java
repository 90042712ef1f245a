/*
 * One lazily created instance per process; getInstance is synchronized, so two threads calling it
 * first still get the same object.
 */
package com.brivofen.android.ottplayer.managers;

import com.brivofen.android.ottplayer.model.LoginDataWrapper;

/**
 * Holds the login of the running process; the REST layer reads its token for every request.
 */
public class AuthenticationManager {

    private static AuthenticationManager instance;

    /**
     * Null until setLoginData is called; setting null clears it.
     */
    private LoginDataWrapper loginData;

    public static synchronized AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    public LoginDataWrapper getLoginData() {
        return loginData;
    }

    public void setLoginData(LoginDataWrapper loginData) {
        this.loginData = loginData;
    }
}
