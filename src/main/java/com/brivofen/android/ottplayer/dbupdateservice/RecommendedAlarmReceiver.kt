/*
 * Broadcast receiver that, for each broadcast with a non-null context, calls
 * UpdateRecommendedDBService.schedule with that context.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RecommendedAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        UpdateRecommendedDBService.schedule(context)
    }
}
