/*
 * Tells whether a possibly null Context is still usable: null is not, an Application always is, an
 * activity is until it is destroyed, and any other Context is.
 */
package com.brivofen.android.ottplayer.utils

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity

fun Context?.isAvailable(): Boolean {
    return when {
        this == null -> false
        this is Application -> true
        this is FragmentActivity -> !isDestroyed
        this is Activity -> !isDestroyed
        else -> true
    }
}
