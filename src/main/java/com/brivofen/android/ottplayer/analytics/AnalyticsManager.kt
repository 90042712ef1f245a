/*
 * Wraps Firebase Analytics and Crashlytics in one singleton. init stores the analytics instance.
 * Debug events have their extras copied into a Bundle of string parameters and are then logged.
 * Handled exceptions go straight to Crashlytics.
 */
package com.brivofen.android.ottplayer.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

object AnalyticsManager {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun init(context : Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun trackDebugEvent(message: String, extras: Map<String, String> = HashMap()) {
        trackEvent(message, extras)
    }

    fun trackHandledException(error: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(error)
    }
    private fun trackEvent( message: String, extras: Map<String, String>) {
        val bundle = Bundle()
        extras.forEach { bundle.putString(it.key, it.value) }
        // The safe call means events sent before init are dropped without any error.
        firebaseAnalytics?.logEvent(message, bundle)
    }
}
