/*
 * Opens the app's private preference files: one named AppPrefs through the application context,
 * and the package-named default file through a given context.
 */
package com.brivofen.android.ottplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivofen.android.ottplayer.base.BaseApplication;

public class SharedPreferencesHelper {
    public static final String PREFS_NAME = "AppPrefs";

    public static SharedPreferences getAppPrefs() {
        // Uses the application context from BaseApplication, so callers need no Context of their
        // own, but that context must be set before the first call.
        Context appContext = BaseApplication.getAppContext();
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUpdateRecommendedDBServiceSharedPreferences(Context context) {
        // The package name plus _preferences is the file name used by PreferenceManager's default
        // shared preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
