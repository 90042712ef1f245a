/*
 * Stores, checks and changes one app password kept in the app preferences under a single key;
 * every read treats an unset value as 0000.
 */
package com.brivofen.android.ottplayer.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class PasswordHelper {
    private static final String PASSWORD_KEY = "UserPassword";
    private static final String DEFAULT_PASSWORD = "0000";

    /**
     * The comparison is exact, case and length included; with nothing saved, only 0000 passes.
     */
    public static boolean checkPassword(String passwordValue) {
        String savedPassword = SharedPreferencesHelper.getAppPrefs().getString(PASSWORD_KEY, DEFAULT_PASSWORD);
        if (passwordValue.equals(savedPassword))
            return true;
        else
            return false;
    }

    /**
     * Null or empty input saves 0000, and the result is always true. apply writes to disk in the
     * background, but later reads in this process already see the new value.
     */
    public static boolean createPassword(String password) {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        String passwordValue = "";
        if (TextUtils.isEmpty(password)) {
            passwordValue = DEFAULT_PASSWORD;
        } else {
            passwordValue = password;
        }
        prefs.edit().putString(PASSWORD_KEY, passwordValue).apply();
        return true;
    }

    /**
     * The new password is saved only when the old one matches the saved value (0000 if none is
     * saved). The new value itself is not checked, so an empty string can be stored.
     */
    public static boolean changePassword(String oldPassword, String newPassword) {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        String savedPassword = prefs.getString(PASSWORD_KEY, DEFAULT_PASSWORD);
        if (savedPassword.equals(oldPassword)) {
            prefs.edit().putString(PASSWORD_KEY, newPassword).apply();
            return true;
        }
        return false;
    }

    public static String getSavedPassword() {
        SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
        return prefs.getString(PASSWORD_KEY, DEFAULT_PASSWORD);
    }
}
