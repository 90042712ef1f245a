/*
 * Builds a MediatorLiveData that follows ChannelController.favoriteChannelsData, mapping each
 * channel through FavoriteChannelItem.mapToFavoriteChannel and dropping null results, so a null
 * source list yields an empty list. favoriteChannelsDataSource makes a new mediator on every call.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.lifecycle.MediatorLiveData
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem

private object FavoriteChannelsLiveDataFactory : () -> MediatorLiveData<List<ChannelItem>> {
    override fun invoke() = MediatorLiveData<List<ChannelItem>>().apply {
        addSource(ChannelController.favoriteChannelsData) { channels ->
            value = channels.orEmpty().mapNotNull { FavoriteChannelItem.mapToFavoriteChannel(it) }
        }
    }
}

internal fun favoriteChannelsDataSource() = FavoriteChannelsLiveDataFactory()
