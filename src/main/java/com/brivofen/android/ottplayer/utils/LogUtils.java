/*
 * Sends every message to Log.d under one fixed tag, so one log filter shows them all.
 */
package com.brivofen.android.ottplayer.utils;

import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class LogUtils {

    private static final String TAG = "OTTPlayer";

    public static void LOGD(String message) {
        Log.d(TAG, message);
    }
}
