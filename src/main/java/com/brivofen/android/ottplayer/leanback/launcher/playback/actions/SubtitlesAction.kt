/*
 * Defines a playback-control action with the subtitles id, whose single state is drawn with a
 * selector drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class SubtitlesAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_subtitles_action) {
    init {
        // A one-element array gives the action one state, and the selector decides which subtitle
        // image is shown for each view state.
        setDrawables(arrayOf(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_action_subtitles_selector,
                null
            )
        ))
    }
}
