/*
 * Extension helpers that size a window either to fill its parent or to a fraction of the display,
 * and clear the window background in both cases.
 */
package com.brivofen.android.ottplayer.utils

import android.view.Window
import android.view.WindowManager

fun Window.setAsFullscreen() {
    setLayout(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
    )
    setBackgroundDrawable(null)
}

fun Window.setSizeAsPercentOrWrapContent(
    widthPercentage: Float? = null,
    heightPercentage: Float? = null,
) {
    // A fraction of 0.5 on a 1920-pixel-wide display gives 960 pixels, and a null argument leaves
    // that side at WRAP_CONTENT.
    val metrics = context.resources.displayMetrics
    setLayout(
        widthPercentage?.let {
            (metrics.widthPixels * it).toInt()
        } ?: WindowManager.LayoutParams.WRAP_CONTENT,
        heightPercentage?.let {
            (metrics.heightPixels * it).toInt()
        } ?: WindowManager.LayoutParams.WRAP_CONTENT
    )
    setBackgroundDrawable(null)
}
