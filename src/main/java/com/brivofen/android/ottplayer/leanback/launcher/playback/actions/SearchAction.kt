/*
 * Defines a playback-control action with the search id, which has a small search icon and a text
 * label.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import android.content.Context

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class SearchAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.playback_control_search_action) {
    init {
        icon = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.ic_search_small,
            null)
        // The label comes from the channel-list search string resource, resolved through the given
        // context.
        label1 = context.getString(R.string.channel_list_search_label)
    }
}
