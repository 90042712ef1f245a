/*
 * A leanback playback controls row that keeps its own reference to the progress callback, so it
 * can push values to it directly. Buffered-position updates from the base class are ignored.
 * Duration updates are skipped while the ChannelsControlGlue item is seeking. Otherwise they
 * report the adapter's realDuration as the buffered position. Two in-seek setters let a caller
 * send the duration and the manifest duration to the callback during a seek.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter

import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsControlGlue

class ChannelsPlaybackControlsRow(item: Any) : PlaybackControlsRow(item) {

    private var onPlaybackProgressCallback: OnPlaybackProgressCallback? = null

    /**
     * Stores the callback as well as handing it to the base class, so the methods below can call
     * it themselves.
     */
    override fun setOnPlaybackProgressChangedListener(callback: OnPlaybackProgressCallback?) {
        this.onPlaybackProgressCallback = callback
        super.setOnPlaybackProgressChangedListener(callback)
    }

    /**
     * Base buffered-position updates are dropped. Buffered position reaches the callback only
     * through setDuration and setInSeekManifestDuration.
     */
    override fun setBufferedPosition(positionMs: Long) {
    }

    override fun setDuration(durationMs: Long) {
        val item:ChannelsControlGlue? = item as? ChannelsControlGlue

        // Do not update duration while the user is seeking.
        if (item != null && item.isInSeek) {
            return
        }

        super.setDuration(durationMs)

        this.onPlaybackProgressCallback?.apply {
            // Falls back to durationMs when the item is not a ChannelsControlGlue, or has no
            // adapter or realDuration.
            onBufferedPositionChanged(this@ChannelsPlaybackControlsRow, item?.playerAdapter?.realDuration ?:durationMs)
        }
    }

    /**
     * Reports durationMs to the callback without changing the duration stored in the row.
     */
    fun setInSeekDuration(durationMs: Long) {
        this.onPlaybackProgressCallback?.apply {
            onDurationChanged(this@ChannelsPlaybackControlsRow, durationMs)
        }
    }

    fun setInSeekManifestDuration(durationMs: Long) {
        this.onPlaybackProgressCallback?.apply {
            onBufferedPositionChanged(this@ChannelsPlaybackControlsRow, durationMs)
        }
    }
}
