/*
 * Defines a playback-control action with the rewind id, drawn with a single backward drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class RewindAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_rewind_action) {
    init {
        // A one-element array gives the action one state, and the drawable is resolved without a
        // theme because null is passed.
        setDrawables(arrayOf(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_rewind_back_60,
                null
            )
        ))
    }
}
