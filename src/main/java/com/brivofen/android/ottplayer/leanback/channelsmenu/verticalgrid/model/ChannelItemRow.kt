/*
 * Wraps a channel and its optional EPG list as a CHANNEL_ROW grid row, exposing channel fields
 * through getters that read the wrapped channel on every access.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem

class ChannelItemRow(
    val channel: ChannelItem,
    val epgList: List<EpgDbModel>?,
    val isHD: Boolean,
    override val type: Type = Type.CHANNEL_ROW
) : Row(type) {

    val channelId
        get() = channel.id

    val channelNumber
        get() = channel.channelNumber

    val channelName
        get() = channel.name

    val channelLogo
        get() = channel.images

    val access
        get() = channel.access

    val isAdult
        get() = channel.isAdult

    /**
     * Evaluated on each call, and a null lock flag counts as unlocked.
     */
    val isLocked: () -> Boolean = { channel.isLocked == true }

    /**
     * True only when the wrapped channel is a FavoriteChannelItem subtype.
     */
    val isFavorite
        get() = channel is FavoriteChannelItem

    val coverUrl
        get() = channel.thumbnailUrl
}
