/*
 * Callback contract for reporting that a channel's video quality changed.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import com.brivofen.android.ottplayer.model.ChannelItem

interface ChannelsTrackVideoQualityChange {
    fun onVideoQualityUpdate(channelItem: ChannelItem?)
}
