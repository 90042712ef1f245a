/*
 * Wraps the private SharedPreferences file that holds upgrade state between runs. resetAll clears
 * it with apply: readers of the same preferences see it empty at once, and the write to disk
 * happens in the background.
 */
package com.eltavan.update.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The upgrade state kept between runs (preferences file "ota_upgrade").
 */
public class PrefUtil {
    public static boolean DEBUG = false;

    private static final String PREFS_NAME = "ota_upgrade";

    private final SharedPreferences mPrefs;

    public PrefUtil(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Clears all stored upgrade state before a new upgrade starts.
     */
    public void resetAll() {
        mPrefs.edit().clear().apply();
    }
}
