package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.content.Intent

/**
 * Utility class to exit the app
 */

object ExitAppUtil {

    /**
     * Exits the app by sending the kill-app broadcast
     *
     * @param context context used to send the broadcast
     */
    fun exitApp(context: Context) {
        // The action string must match the one used by the receiver that closes the app; the
        // broadcast is implicit, with no target package set.
        val intent = Intent()
        intent.action = "kill_app_broadcast"
        context.sendBroadcast(intent)
    }
}
