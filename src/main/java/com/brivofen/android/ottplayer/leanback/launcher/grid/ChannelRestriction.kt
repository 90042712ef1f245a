/*
 * Three kinds of channel access: open, paid, or locked. The locked kind carries its ChannelItem.
 */
package com.brivofen.android.ottplayer.leanback.launcher.grid

import com.brivofen.android.ottplayer.model.ChannelItem

sealed class ChannelRestriction {
    object NoRestriction : ChannelRestriction()
    object PaidChannel : ChannelRestriction()
    data class LockedChannel(val channelItem: ChannelItem) : ChannelRestriction()
}
