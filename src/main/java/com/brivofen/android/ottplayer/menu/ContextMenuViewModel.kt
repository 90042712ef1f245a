/*
 * Holds the state behind a context menu for one program guide entry. The caller first stores the
 * EPG and a favorite-channel flag with extractArguments, then calls createMenuItemsList to publish
 * rows through menuItemsData. When a row is picked, handleMenuAction posts an ActionItem on
 * actionItemData. For the two favorite actions it also toggles state and patches the matching row
 * in place. The channel is looked up through ChannelController on every access rather than cached,
 * so favorite and live checks follow the controller's current data.
 */
package com.brivofen.android.ottplayer.menu

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.isFavorite
import com.brivofen.android.ottplayer.model.updateFavoriteState
import com.brivofen.android.ottplayer.utils.ToastUtil

class ContextMenuViewModel(private val appContext: Application) : ViewModel() {
    /**
     * Null until extractArguments runs; while null the menu list is empty and handleMenuAction
     * ignores every action.
     */
    private var _observedEpg: EPG? = null
    /**
     * Only passed on unchanged inside ActionItem.PlayItem.
     */
    private var isFromFavoriteChannel: Boolean = false
    private val _actionItemData: MutableLiveData<ActionItem> = MutableLiveData()
    private val _menuItemsData: MutableLiveData<List<ContextMenuItem>> = MutableLiveData()
    val observedEpg: EPG?
        get() {
            return this._observedEpg
        }
    val observedChannel: ChannelItem?
        get() {
            // Resolved from the EPG's chan_id on each read; null when there is no EPG or the
            // controller has no channel with that id.
            return this._observedEpg?.let { ChannelController.getChannelById(it.chan_id) }
        }
    val isEpgLive: Boolean
        get() {
            if (this._observedEpg == null) return false
            val channel = this.observedChannel ?: return false
            // Live means the channel's current EPG has the same start as the observed one, e.g.
            // both start at 1000 gives true; only start times are compared.
            return channel.currentEpg?.start == this._observedEpg?.start
        }

    private val isEpgChannelFavorite: Boolean
        get() {
            // A favoritePosition of -1 marks a non-favorite channel. When the channel can't be
            // resolved, null != -1 makes this true.
            return this.observedChannel?.favoritePosition != -1
        }

    private val hasEpgReminder: Boolean
        get() {
            // A missing EPG counts as having no reminder.
            return this._observedEpg?.isHasReminder ?: false
        }

    val actionItemData: LiveData<ActionItem>
        get() {
            return this._actionItemData
        }
    val menuItemsData: LiveData<List<ContextMenuItem>>
        get() {
            return this._menuItemsData
        }

    fun extractArguments(epg: EPG, isFromFavoriteChannel: Boolean) {
        this._observedEpg = epg
        this.isFromFavoriteChannel = isFromFavoriteChannel
    }

    /**
     * Rows are built in a fixed order: Play or Reminder, EPG favorite, Search, channel favorite.
     * The update methods below find rows by action, not by this position.
     */
    fun createMenuItemsList() {
        val epg = this._observedEpg
        val items = epg?.let {
            val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
            val items = mutableListOf<ContextMenuItem>()
            // The start is compared with server time in seconds. With now = 1200, a start of 1000
            // adds Play and a start of 1500 adds Reminder, so exactly one of the two is added. A
            // null start throws here.
            if (epg.start!! <= currentTime) {
                items.add(this.createPlayItem())
            }
            if (epg.start!! > currentTime) {
                items.add(this.createReminderItem())
            }
            // observedEpg is the same value as epg, so this row is always added in this branch.
            this.observedEpg?.let {
                items.add(this.createFavoriteEpgItem(it))
            }
            items.add(this.createSearchItem())
            items.add(this.createFavoriteItem())
            items
        }
        // With no EPG an empty list is published instead of null, so observers always get a list.
        this._menuItemsData.value = items ?: listOf()
    }

    /**
     * The icon and title show the action that will happen, e.g. remove when the EPG is already a
     * favorite.
     */
    private fun createFavoriteEpgItem(epg: EPG): ContextMenuItem {
        return if (epg.isFavorite()) {
            ContextMenuItem(
                ContextMenuAction.FavoritesAssets,
                R.drawable.context_menu_remove_favorite_asset,
                this.appContext.getString(R.string.context_menu_remove_favorite_epg_pref_title)
            )
        } else {

            ContextMenuItem(
                ContextMenuAction.FavoritesAssets,
                R.drawable.context_menu_add_favorite_asset,
                this.appContext.getString(R.string.context_menu_favorite_epg_pref_title)
            )
        }
    }

    private fun createFavoriteItem(): ContextMenuItem {
        return if (this.isEpgChannelFavorite) {
            ContextMenuItem(
                ContextMenuAction.Favorites,
                R.drawable.context_menu_remove_favorite,
                this.appContext.getString(R.string.context_menu_remove_favorite_pref_title)
            )
        } else {
            ContextMenuItem(
                ContextMenuAction.Favorites,
                R.drawable.context_menu_favorite,
                this.appContext.getString(R.string.context_menu_favorite_pref_title)
            )
        }
    }

    private fun createSearchItem(): ContextMenuItem {
        return ContextMenuItem(
            ContextMenuAction.Search,
            R.drawable.context_menu_search,
            this.appContext.getString(R.string.context_menu_search_pref_title)
        )
    }

    private fun createPlayItem(): ContextMenuItem {
        return ContextMenuItem(
            ContextMenuAction.Play,
            R.drawable.context_menu_play,
            this.appContext.getString(R.string.context_menu_play_pref_title)
        )
    }

    private fun createReminderItem(): ContextMenuItem {
        return if (this.hasEpgReminder) {
            ContextMenuItem(
                ContextMenuAction.Reminder,
                R.drawable.context_menu_reminder_remove,
                this.appContext.getString(R.string.context_menu_remove_remainder_pref_title)
            )
        } else {
            ContextMenuItem(
                ContextMenuAction.Reminder,
                R.drawable.context_menu_reminder,
                this.appContext.getString(R.string.context_menu_remainder_pref_title)
            )
        }
    }

    private fun updateEpgFavoriteState(epg: EPG) {
        // The returned flag is taken as the new state and picks both the toast text and the row's
        // icon and title.
        val isFavorite = epg.updateFavoriteState()
        val successMessageId =
            if (isFavorite) R.string.favorite_assets_add_message else R.string.favorites_assets_remove_msg
        this.updateFavoriteEpgActionItem(isFavorite)
        ToastUtil.showStyledToastMessage(
            this.appContext,
            this.appContext.getString(successMessageId))
    }

    private fun updateChannelFavoritesState(channel: ChannelItem) {
        // The channel is re-read from the controller so the decision uses its current
        // favoritePosition. If the lookup returns null, the test fails and the remove branch runs.
        val currentChannel = ChannelController.getChannelById(channel.id)
        if (currentChannel?.favoritePosition == -1) {
            // Each lambda ends with Unit so it has the () -> Unit type expected by
            // addFavoriteChannel.
            val onFailure = {
                ToastUtil.showStyledToastMessage(
                    this.appContext,
                    this.appContext.getString(R.string.favorites_limit_reached_warning))
                Unit
            }
            // On success the row is refreshed, a toast is shown, channel listeners are notified
            // and settings are saved on the server, in that order.
            val onSuccess = {
                this.updateFavoriteActionItem()
                ToastUtil.showStyledToastMessage(
                    this.appContext,
                    this.appContext.getString(R.string.favorites_success_add_msg))
                ChannelController.onChannelsDataChanged()
                SettingsHelper.saveSettingsOnServer()
                Unit
            }
            ChannelController.addFavoriteChannel(channel, onSuccess, onFailure)
        } else {
            // Removal has no failure callback, so on this path only success is reported.
            ChannelController.removeChannelFromFavorites(channel) {
                this.updateFavoriteActionItem()
                ToastUtil.showStyledToastMessage(
                    this.appContext,
                    this.appContext.getString(R.string.favorites_success_remove_msg)
                )
                ChannelController.onChannelsDataChanged()
                SettingsHelper.saveSettingsOnServer()
            }
        }
    }

    private fun updateFavoriteEpgActionItem(isFavorite: Boolean) {
        // The list is copied and then reassigned, so LiveData emits a new value. With no published
        // list or no matching row, nothing changes.
        val itemList = this._menuItemsData.value?.toMutableList() ?: return
        val index = itemList.indexOfFirst { it.action == ContextMenuAction.FavoritesAssets }
        if (index < 0) return

        val iconResource: Int
        val titleText: String

        if (isFavorite) {
            iconResource = R.drawable.context_menu_remove_favorite_asset
            titleText = this.appContext.getString(R.string.context_menu_remove_favorite_epg_pref_title)
        } else {
            iconResource = R.drawable.context_menu_add_favorite_asset
            titleText = this.appContext.getString(R.string.context_menu_favorite_epg_pref_title)
        }

        // Only icon and title are replaced; the copy keeps the row's action.
        itemList[index] = itemList[index].copy(icon = iconResource, title = titleText)
        this._menuItemsData.value = itemList
    }

    private fun updateFavoriteActionItem() {
        val itemList = this._menuItemsData.value?.toMutableList() ?: return
        val index = itemList.indexOfFirst { it.action == ContextMenuAction.Favorites }
        if (index < 0) return

        // isEpgChannelFavorite is read again after the controller change, so the row shows the new
        // state rather than the state at menu creation.
        val iconRes = if (this.isEpgChannelFavorite) R.drawable.context_menu_remove_favorite else R.drawable.context_menu_favorite
        val title = if (this.isEpgChannelFavorite) {
            this.appContext.getString(R.string.context_menu_remove_favorite_pref_title)
        } else {
            this.appContext.getString(R.string.context_menu_favorite_pref_title)
        }

        itemList[index] = itemList[index].copy(icon = iconRes, title = title)
        this._menuItemsData.value = itemList
    }

    /**
     * Public so it can be called after the reminder is changed elsewhere; it re-reads
     * hasEpgReminder from the stored EPG.
     */
    fun updateReminderItem() {
        val itemList = this._menuItemsData.value?.toMutableList() ?: return
        val index = itemList.indexOfFirst { it.action == ContextMenuAction.Reminder }
        if (index < 0) return

        val icon = if (this.hasEpgReminder) R.drawable.context_menu_reminder_remove else R.drawable.context_menu_reminder
        val title = if (this.hasEpgReminder) {
            this.appContext.getString(R.string.context_menu_remove_remainder_pref_title)
        } else {
            this.appContext.getString(R.string.context_menu_remainder_pref_title)
        }

        itemList[index] = itemList[index].copy(icon = icon, title = title)
        this._menuItemsData.value = itemList
    }

    fun handleMenuAction(action: ContextMenuAction) {
        // Without an EPG no ActionItem is posted.
        val epg = this.observedEpg ?: return

        this._actionItemData.value = when (action) {
            ContextMenuAction.Play -> ActionItem.PlayItem(epg, this.isFromFavoriteChannel)
            // A null title becomes an empty search query.
            ContextMenuAction.Search -> ActionItem.SearchItem(epg.title ?: "")
            ContextMenuAction.Reminder -> ActionItem.ReminderItem(epg)
            ContextMenuAction.Favorites -> {
                // If the channel can't be resolved, no toggle happens, but FavoriteItem is still
                // posted.
                this.observedChannel?.let { this.updateChannelFavoritesState(it) }
                ActionItem.FavoriteItem
            }
            ContextMenuAction.FavoritesAssets -> {
                // The EPG toggle runs synchronously before FavoriteItem is posted, unlike the
                // channel path, whose callbacks run when the controller calls them.
                this.updateEpgFavoriteState(epg)
                ActionItem.FavoriteItem
            }
        }
    }
}
