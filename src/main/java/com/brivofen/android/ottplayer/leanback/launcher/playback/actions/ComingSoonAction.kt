/*
 * Builds a playback-control action for the coming-soon control, showing a fixed button drawable
 * with a label the caller supplies.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class ComingSoonAction(context: Context, label: String) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_coming_soon_action) {
    init {
        setDrawables(arrayOf(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.vod_coming_soon_button,
                null
            )
        ))
        // One label paired with the one drawable, so index 0 has both its image and its
        // caller-given text.
        setLabels(arrayOf(label))
    }
}
