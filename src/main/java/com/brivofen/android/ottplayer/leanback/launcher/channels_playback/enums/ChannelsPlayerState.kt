/*
 * Screen states of the channel player; the fragment reshapes its overlay on each change.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums

enum class ChannelsPlayerState{
    INITIAL,
    EXPANDED,
    HIDDEN,
    ZAPPING
}
