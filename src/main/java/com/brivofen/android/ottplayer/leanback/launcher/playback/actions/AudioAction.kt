/*
 * Defines a leanback playback-control multi-action with the audio-control id, and gives it an icon
 * loaded from a selector drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class AudioAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_audio_action) {
    init {
        // Sets the icon directly instead of calling setDrawables, so no drawable array backs the
        // action's indexes.
        icon = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_action_audio_selector, null)
    }
}
