/*
 * A singleton that derives the visible channel list and the favourite channel list from the base
 * controller's channels and publishes both through LiveData. Favourites are visible channels whose
 * favoritePosition is above -1, sorted by that position. getAllVisibleChannels builds one combined
 * list with favourite copies first and every visible channel after them, so navigation indexes
 * count the favourites before the regular entries. Adding or removing a favourite rewrites
 * favoritePosition on the matching item in channelList, shifts the stored navigation indexes to
 * match the new combined list, and then republishes the favourites.
 */
package com.brivofen.android.ottplayer.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.brivofen.android.ottplayer.channellistbulsat.BulsatChannelListActivity
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem

/**
 * Cap on favourites: addFavoriteChannel calls its fallback instead of adding once this many
 * favourites exist.
 */
private const val FAVORITES_CHANNELS_MAX_SIZE = 100
private const val MAX_NUMBERS_CHANNEL_LIST_BULSATCOM = 4

object ChannelController : BaseChannelController() {

    /**
     * Mutable backing fields, exposed read-only below; assigning value on a MutableLiveData must
     * happen on the main thread.
     */
    private val _channelsData: MutableLiveData<List<ChannelItem>> = MutableLiveData()
    private val _favoriteChannelsData: MutableLiveData<List<ChannelItem>?> = MutableLiveData()

    /**
     * Runs on first access to the object and seeds both LiveData values from the channel list as
     * it is at that moment.
     */
    init {
        _channelsData.value = originVisibleChannels
        _favoriteChannelsData.value = favoritesChannelList
    }

    override fun getMaxDigitsInChannelNumber(): Int {
        return MAX_NUMBERS_CHANNEL_LIST_BULSATCOM
    }

    override fun getChannelListActivity(): Class<BulsatChannelListActivity> {
        return BulsatChannelListActivity::class.java
    }

    val originVisibleChannels: List<ChannelItem>
        get() {
            // `== true` keeps only channels whose isVisible is exactly true.
            return channelsList.filter { it.isVisible == true }
        }

    val channelsData: LiveData<List<ChannelItem>> = _channelsData

    val favoriteChannelsData: LiveData<List<ChannelItem>?> = _favoriteChannelsData

    /**
     * Recomputed on every read; for example, visible channels with positions 3, -1 and 1 give the
     * channels with 1 and 3, in that order.
     */
    val favoritesChannelList: List<ChannelItem>
        get() = originVisibleChannels.filter {
            it.favoritePosition > -1
        }.sortedBy { it.favoritePosition }

    override fun getAllVisibleChannels(): ArrayList<ChannelItem> {
        val channels: ArrayList<ChannelItem> = ArrayList()
        // A favourite channel appears twice in the result: once as a FavoriteChannelItem copy at
        // the front and once as itself among the visible channels, so 2 favourites and 5 visible
        // channels give 7 entries.
        channels.addAll(favoritesChannelList.mapNotNull { FavoriteChannelItem.mapToFavoriteChannel(it) })
        channels.addAll(channelsList.filter { it.isVisible == true })

        return channels
    }

    override fun addFavoriteChannel(item: ChannelItem, onSuccessCallback: (() -> Unit)?, fallback: (() -> Unit)) {
        val favoriteChannelList = favoritesChannelList
        if (favoriteChannelList.size < FAVORITES_CHANNELS_MAX_SIZE) {
            // The new position is one past the current count, so with 2 favourites the new one
            // gets 3 and sorts last; its slot in the combined list is index 2, which is the index
            // passed on the next line.
            channelList.firstOrNull { it.id == item.id }?.favoritePosition = favoriteChannelList.size + 1
            updateChannelsNavigationIndexes(true, favoriteChannelList.size)
            onFavoritesChannelUpdate()
            onSuccessCallback?.invoke()
        } else {
            fallback.invoke()
        }
    }

    override fun removeChannelFromFavorites(item: ChannelItem, onSuccessCallback: (() -> Unit)?) {
        channelList
        val favoritesChannels = favoritesChannelList
        // Index within the sorted favourites, which is also the removed entry's index at the front
        // of the combined list.
        val favoriteChannelIndex = favoritesChannels.indexOfFirst { it.id == item.id }
        if (favoriteChannelIndex > -1) {
            // From the removed favourite to the end, the removed one gets -1 and each later one
            // moves down by one; positions 1, 2, 3 with the second removed become 1, -1, 2.
            favoritesChannels.subList(favoriteChannelIndex, favoritesChannels.size).forEach { channel ->
                channelList.firstOrNull { it.id == channel.id }
                    ?.favoritePosition = if (channel.id == item.id) -1 else channel.favoritePosition - 1
            }
            updateChannelsNavigationIndexes(false, favoriteChannelIndex)
            onFavoritesChannelUpdate()
            onSuccessCallback?.invoke()
        }
    }

    /**
     * Keeps lastPlayedChannelIndex and currentSelectedChannelIndex on the same channel after the
     * combined list grew or shrank at index, and re-selects the current channel through
     * setChannel.
     */
    private fun updateChannelsNavigationIndexes(isAddition: Boolean, index: Int) {
        if (isAddition) {
            if (lastPlayedChannelIndex >= index) lastPlayedChannelIndex++
            if (currentSelectedChannelIndex >= index) {
                currentSelectedChannelIndex++
                setChannel(getChannelByIndex(currentSelectedChannelIndex))
            }
        } else {
            if (lastPlayedChannelIndex >= index) {
                // An index of 0 wraps to the last slot of allVisibleChannels instead of going to
                // -1; any other index moves back by one.
                lastPlayedChannelIndex =
                    (if (lastPlayedChannelIndex > 0) lastPlayedChannelIndex else allVisibleChannels.size) - 1
            }
            if (currentSelectedChannelIndex >= index) {
                currentSelectedChannelIndex =
                    (if (currentSelectedChannelIndex > 0) currentSelectedChannelIndex else allVisibleChannels.size) - 1
                setChannel(getChannelByIndex(currentSelectedChannelIndex))
            }
        }
    }

    /**
     * Call after the underlying channels change so both LiveData values reflect the new lists.
     */
    fun onChannelsDataChanged() {
        onFavoritesChannelUpdate()
        _channelsData.value = originVisibleChannels
    }

    private fun onFavoritesChannelUpdate() {
        _favoriteChannelsData.value = favoritesChannelList
    }

    override fun areChannelsEqual(first: ChannelItem, second: ChannelItem): Boolean {
        // Matching by id alone is not enough because a favourite copy and the plain channel share
        // the same id.
        return first.id == second.id && first.javaClass == second.javaClass
    }

    override fun additionalFavoriteCheck(channel: ChannelItem, isFavorite: Boolean): Boolean {
        // True when the channel's class matches the requested status: a FavoriteChannelItem if
        // isFavorite, anything else otherwise.
        return if (isFavorite) channel is FavoriteChannelItem else channel !is FavoriteChannelItem
    }
}
