/*
 * Presents an existing ChannelItem in the favorites list as a separate item. It shares the
 * origin's Channel object and forwards settings-backed properties and image URLs to the origin.
 * Its channel number is the origin's favorite position, so favorites are numbered by that order.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.Channel

class FavoriteChannelItem private constructor(
    channelInfo: Channel,
    channelNumber: Int,
    private val originItem: ChannelItem
) : ChannelItem(channelInfo, channelNumber) {

    companion object {
        /**
         * Returns null when the origin has no channel or no number; the number only fills this
         * item's own settings, which the overridden channelNumber does not read.
         */
        fun mapToFavoriteChannel(origin: ChannelItem): FavoriteChannelItem? {
            val channel = origin.channelInfo
            val channelNumber = origin.channelNumber
            return if (channel != null && channelNumber != null)
                FavoriteChannelItem(channel, channelNumber, origin)
            else null
        }
    }

    override var isVisible: Boolean?
        get() = originItem.isVisible
        set(value) {
            originItem.isVisible = value
        }

    /**
     * lockEnabled and setTimeShift are not overridden, so they act on this item's own settings
     * rather than the origin's.
     */
    override var isLocked: Boolean?
        get() = originItem.isLocked
        set(value) {
            originItem.isLocked = value
        }

    override val isTimeShiftAllowed: Boolean?
        get() = originItem.isTimeShiftAllowed

    /**
     * Example: an origin favoritePosition of 3 gives channelNumber 3; setting null stores -1 in
     * the origin.
     */
    override var channelNumber: Int?
        get() = originItem.favoritePosition
        set(value) {
            originItem.favoritePosition = value ?: -1
        }

    override var favoritePosition: Int
        get() = originItem.favoritePosition
        set(value) {
            originItem.favoritePosition = value
        }

    override val thumbnailUrl: String?
        get() = originItem.thumbnailUrl

    override fun getCoverUrl(): String? = originItem.getCoverUrl()

    override fun getPosterUrl(): String? = originItem.getPosterUrl()
}
