/*
 * Implements VideoListener with empty bodies, so subclasses override only the callbacks they need.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.google.android.exoplayer2.video.VideoListener

open class SimpleVideoListener : VideoListener {
    override fun onVideoSizeChanged(
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
    }

    override fun onRenderedFirstFrame() {}
}
