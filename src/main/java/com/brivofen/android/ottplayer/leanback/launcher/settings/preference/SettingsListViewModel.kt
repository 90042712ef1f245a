/*
 * Supports the channel-list settings screens by choosing which channels to show for a
 * ChannelSelectionType, reporting whether a row is marked for that type, toggling the matching
 * channel flag and building the description shown above the list. The channel state lives in
 * ChannelController's shared channel objects, not in this view model. updateChannel changes a
 * channel, then notifies ChannelController, then saves the settings on the server, in that order.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

import android.app.Application
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.ChannelSelectionType
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.ToastUtil

class SettingsListViewModel(private val appContext: Application) : ViewModel() {

    /**
     * For ReorderFavorites only channels with favoritePosition of 0 or more are kept, ordered by
     * that position; positions 2, -1 and 0 give the channels at 0 and then 2. Every other type
     * gets the full list.
     */
    fun getChannelList(type: ChannelSelectionType): List<ChannelItem> {
        return when (type) {
            ChannelSelectionType.ReorderFavorites -> {
                ChannelController.channelList
                    .filter { it.favoritePosition > -1 }
                    .sortedBy { it.favoritePosition }
            }
            else -> {
                ChannelController.channelsList
            }
        }
    }

    /**
     * A favoritePosition of -1 marks a channel that is not a favorite, so any higher value means
     * at least one favorite exists.
     */
    fun hasFavoritesChannels(): Boolean {
        val all = ChannelController.channelsList

        return all.any { it.favoritePosition > -1 }
    }

    @Suppress("SENSELESS_COMPARISON")
    fun setSelectionByObservedType(type: ChannelSelectionType, channel: ChannelItem): Boolean {
        return when (type) {
            ChannelSelectionType.Favorites -> {
                channel.favoritePosition > -1
            }
            ChannelSelectionType.Visible -> {
                channel.isVisible?.not() ?: return false
            }
            ChannelSelectionType.Locked -> {
                channel.lockEnabled
            }
            else -> false
        }
    }

    /**
     * Types without an update return early, so nothing is refreshed or sent to the server for
     * them.
     */
    fun updateChannel(channel: ChannelItem, type: ChannelSelectionType) {
        when (type) {
            ChannelSelectionType.Favorites -> updateChannelFavoritesState(channel)
            ChannelSelectionType.Visible -> updateChannelVisibility(channel)
            ChannelSelectionType.Locked -> updateChannelLockState(channel)
            else -> return
        }
        onChannelsDataChanged()
        saveSettings()
    }

    fun onChannelsDataChanged() {
        ChannelController.onChannelsDataChanged()
    }

    fun saveSettings() {
        SettingsHelper.saveSettingsOnServer()
    }

    private fun updateChannelFavoritesState(channel: ChannelItem) {
        // A position of -1 means the channel is not yet a favorite, so selecting it adds the
        // channel and selecting it otherwise removes it.
        if (channel.favoritePosition == -1) {
            // Invoked when the favorites limit has been reached
            ChannelController.addFavoriteChannel(channel, null) {
                ToastUtil.showStyledToastMessage(appContext,
                    appContext.getString(R.string.favorites_limit_reached_warning))
            }
        } else {
            ChannelController.removeChannelFromFavorites(channel, null)
        }
    }

    private fun updateChannelLockState(channel: ChannelItem) {
        // The channel is dropped from the controller's unlocked list before the lock flag flips,
        // whichever way it flips.
        ChannelController.removeUnlockedChannelListEntry(channel)
        channel.lockEnabled = !channel.lockEnabled
    }

    private fun updateChannelVisibility(channel: ChannelItem) {
        // A channel whose visibility is null becomes visible.
        channel.isVisible = channel.isVisible?.not() ?: true
    }

    /**
     * Any two of the default track values count as a match, so a default of "auto" selects an
     * entry of "und"; all other values must be equal.
     */
    fun shouldThisItemBeSelected(defaultValue: String, observedEntry: String): Boolean {
        return when {
            DEFAULT_TRACK_VALUES.contains(defaultValue) && DEFAULT_TRACK_VALUES.contains(
                observedEntry) -> true
            else -> defaultValue == observedEntry
        }
    }

    fun makeChannelListMessage(type: ChannelSelectionType): SpannableStringBuilder? {
        // Types without a description give null, so no message is built for them.
        val message = getFunctionDescription(type) ?: return null
        return SpannableStringBuilder(message).apply {
            // Bold the "O...K" part of the description
            setSpan(StyleSpan(Typeface.BOLD),
                message.indexOf('O'),
                message.indexOf('K') + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }

    private fun getFunctionDescription(type: ChannelSelectionType): String? {
        return when (type) {
            ChannelSelectionType.ReorderFavorites -> appContext.getString(R.string.channel_list_setting_functionality_reorder)
            ChannelSelectionType.Favorites -> appContext.getString(R.string.channel_list_setting_functionality_favorites)
            ChannelSelectionType.Visible -> appContext.getString(R.string.channel_list_setting_functionality_hide)
            ChannelSelectionType.Locked -> appContext.getString(R.string.channel_list_setting_functionality_lock)
            else -> null
        }
    }
}
