/*
 * Scales the view it was built with, not the v argument, to 1.1 on focus and back to 1 on loss,
 * over 150 ms.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.view.View

private const val FOCUSED_SCALE = 1.1f
private const val UNFOCUSED_SCALE = 1f
private const val SCALE_DURATION_MS = 150L

/**
 * Grows the given view a little while it has focus and brings it back to its size when focus
 * leaves.
 */
class ViewFocusAnimator(private val view: View) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val scale = if (hasFocus) FOCUSED_SCALE else UNFOCUSED_SCALE
        // Cancelling first lets a quick focus change start from the current scale.
        view.animate().cancel()
        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(SCALE_DURATION_MS)
            .start()
    }
}
