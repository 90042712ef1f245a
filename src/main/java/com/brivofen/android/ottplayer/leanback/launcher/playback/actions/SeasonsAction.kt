/*
 * Defines a playback-control action with the seasons id, whose single state is drawn with a
 * selector drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class SeasonsAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_seasons_action) {
    init {
        // Typed Drawable? because getDrawable may return null, and the selector chooses its image
        // from the view's state.
        setDrawables(arrayOf<Drawable?>(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.vod_seasons_action_selector,
                null)
        ))
    }
}
