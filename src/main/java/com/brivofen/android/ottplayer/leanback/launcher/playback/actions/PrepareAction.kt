/*
 * Defines a playback-control action with the prepare id, whose single state is drawn with a
 * selector drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class PrepareAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.vod_playback_control_prepare_action) {
    init {
        // The array is typed Drawable? because getDrawable may return null, and the selector
        // chooses its image from the view's state.
        setDrawables(arrayOf<Drawable?>(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.vod_prepare_action_selector,
                null)
        ))
    }
}
