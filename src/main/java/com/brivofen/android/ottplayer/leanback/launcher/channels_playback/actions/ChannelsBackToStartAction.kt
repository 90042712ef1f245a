/*
 * Transport action carrying the restart id; the fragment seeks to 0 when it is clicked.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions

import androidx.leanback.widget.PlaybackControlsRow
import com.brivofen.android.ottplayer.R

class ChannelsBackToStartAction :  PlaybackControlsRow.MultiAction(R.id.channels_playback_control_restart_action){
}
