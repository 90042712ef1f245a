/*
 * Transport action carrying the live id; the fragment moves playback to live when it is clicked.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions

import androidx.leanback.widget.PlaybackControlsRow
import com.brivofen.android.ottplayer.R

class ChannelsLiveAction : PlaybackControlsRow.MultiAction(R.id.channels_playback_control_live_action){
}
