/*
 * Static helper that reads the device's ANDROID_ID string from system settings through the
 * context's content resolver.
 */
package com.brivofen.android.ottplayer.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class AndroidID {

    private AndroidID() {
    }

    public static String getAndroidID(Context context) {
        // Only API levels below CUPCAKE read through Settings.System; all other levels use
        // Settings.Secure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE) {
            return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

}
