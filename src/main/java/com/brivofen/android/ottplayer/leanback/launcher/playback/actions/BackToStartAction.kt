/*
 * Defines a leanback playback-control action with the back-to-start id, drawn with one fixed
 * drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class BackToStartAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_back_to_start_action) {
    init {
        // A one-element array gives the action a single state, and the null theme argument
        // resolves the drawable without a theme.
        setDrawables(arrayOf(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_back_to_start,
                null
            )
        ))
    }
}
