/*
 * Transport action carrying the watch-next id; the fragment sets a reminder or starts the next
 * EPG.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions

import androidx.leanback.widget.PlaybackControlsRow
import com.brivofen.android.ottplayer.R

class ChannelsWatchNextAction : PlaybackControlsRow.MultiAction(R.id.channels_playback_control_watch_next) {
}
