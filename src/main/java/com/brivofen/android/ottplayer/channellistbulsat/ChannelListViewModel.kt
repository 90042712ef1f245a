/*
 * Backs a channel list screen: it holds the channel categories, switches between favorites mode
 * and the full visible channel list, and publishes channel rows joined with the EPG entries airing
 * now. The constructor loads categories (prepending a favorites category when favorites exist),
 * picks the mode from the current channel and queries the database for now-EPG. channelsData and
 * epgData feed channelsRowsData, so changing the mode or receiving EPG rebuilds the rows. The UI
 * reports the selected channel id, and the favorite toggle and EPG context menu both act on that
 * selection.
 */
package com.brivofen.android.ottplayer.channellistbulsat

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategory
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem
import com.brivofen.android.ottplayer.model.updateFavoriteState
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.TwoSourceMediatorData
import com.brivofen.android.ottplayer.utils.getDistinctList

/**
 * Returned when no list or category position can be found.
 */
private const val NO_POSITION = -1
/**
 * Id given to the favorites category wrapper, and returned for every channel while in favorites
 * mode.
 */
private const val FAVORITES_CATEGORIES_ID = "0"
private const val FAVORITES_CATEGORIES_POSITION = 0

class ChannelListViewModel(
    private val application: Application
) : ViewModel() {

    /**
     * Assigned in init; it is mutable because the favorites category is inserted at index 0.
     */
    val categories: MutableList<ChannelCategoryWrapper>
    var isFavorite: Boolean = false
        private set

    private var _innerChannelNavigationActive: Boolean = false
    val innerChannelNavigationActive
        get() = _innerChannelNavigationActive

    private var currentlySelectedChannelId: String? = null
    private val _epgContextMenuData = MutableLiveData<Pair<EPG, Boolean>?>()
    val epgContextMenuData: LiveData<Pair<EPG, Boolean>?>
        get() = _epgContextMenuData

    /**
     * Lazy, and built from both sources, so a channel with no entry in the EPG map gets no row.
     * For example, channels A and B with EPG only for A give one row; a null channel list gives an
     * empty list.
     */
    val channelsRowsData: LiveData<List<ChannelItemRow>?> by lazy {
        TwoSourceMediatorData(epgData, channelsData) { epg, channels ->
            channels?.mapNotNull { channel ->
                epg?.get(channel.id)
                    ?.let { epgData -> ChannelItemRow(channel, epgData, channel.isHDChannel()) }
            }.orEmpty()
        }.getDistinctList { old, new -> old?.channelId != new?.channelId }
    }

    private val epgData = MutableLiveData<Map<String, List<EpgDbModel>>?>()
    private val channelsData = MutableLiveData<List<ChannelItem>?>()
    /**
     * Makes currentSelectedChannelIndex answer only its first read.
     */
    private var initialChannelIndexRequest = true

    val currentSelectedChannelIndex: Int?
        get() = if (initialChannelIndexRequest) {
            initialChannelIndexRequest = false // NOTE: we care only for the first call - initial position
            // Null if no channel list is set yet, and -1 if the current channel is not in the
            // shown list.
            channelsData.value?.indexOfFirst { it.id == ChannelController.getCurrentChannel()?.id }
        } else null

    /**
     * Non-numeric input in ToastUtil.selectedChannelNumber, or an unset channel list, gives
     * NO_POSITION.
     */
    val positionFromCurrentChannelList : Int
        get() =
            ToastUtil.selectedChannelNumber.toIntOrNull()
                ?.let { channelPosition ->
                    val visibleChannels = channelsData.value
                    visibleChannels?.let {
                        ChannelController.getListPositionFromChannelPosition(
                            channelPosition,
                            it
                        )
                    } ?: NO_POSITION
                }
                ?: NO_POSITION


    /**
     * Keeps only visible channels that are FavoriteChannelItem instances; the result is empty if
     * there are no visible channels.
     */
    private fun getFavoritesChannelList(): List<ChannelItem> {
        val resultChannels = mutableListOf<ChannelItem>()
        ChannelController.getAllVisibleChannels()?.let { channelsList ->
            channelsList.forEach { channel ->
                if (channel is FavoriteChannelItem) {
                    resultChannels.add(channel)
                }
            }
        }
        return resultChannels
    }

    private fun setFavorite(value: Boolean) {
        isFavorite = value
        updateChannelList(isFavorite)
    }

    init {
        categories = ChannelController.getCategories()
        // The favorites category is added only if favorites exist when the view model is created.
        if (getFavoritesChannelList().isNotEmpty()) {
            categories.add(FAVORITES_CATEGORIES_POSITION, createFavoriteCategory())
        }
        // Favorites mode starts on when the playing channel is a favorite item. This also fills
        // channelsData for the first time.
        setFavorite(ChannelController.getCurrentChannel() is FavoriteChannelItem)
        loadEpgData()
    }

    fun updateCurrentlySelectedChannel(channelId: String?) {
        currentlySelectedChannelId = channelId
    }

    fun toggleInnerChannelNavigation(mustBeActive: Boolean) {
        _innerChannelNavigationActive = mustBeActive
    }

    /**
     * In favorites mode the result ignores the channel and is always the favorites id.
     */
    fun getCategoryByChannelId(channelId: String?): String? =
        if (isFavorite) FAVORITES_CATEGORIES_ID
        else ChannelController.getChannelById(channelId)?.category?.toString()

    fun getChannelItemByID(channelId: String?): ChannelItem? = ChannelController.getChannelItemByID(channelId)

    fun onCategoryChanged(category: ChannelCategoryWrapper) {
        // The favorites category is built with position 0, so a category at position 0 turns
        // favorites mode on and any other category loads the full list.
        setFavorite(category.position == 0)
    }

    /**
     * Returns 0 in favorites mode. Otherwise it returns the index of the category matching the
     * current channel's category, and NO_POSITION if there is no match or no current channel.
     */
    fun getInitialCategoryPosition(): Int {
        ChannelController.getCurrentChannel()?.let { currentChannel ->
            if (isFavorite) return 0
            categories.forEachIndexed { index, category ->
                if (category.categoryId == currentChannel.category?.toString()) {
                    return index
                }
            }
        }
        return NO_POSITION
    }

    /**
     * Reads the height after "x": "1280x720" gives 720, which is HD, while "720x576" is not. A
     * missing resolution, no "x", or a height that does not parse gives false.
     */
    fun ChannelItem.isHDChannel(): Boolean =
        maxResolution?.split("x")?.takeIf { it.size > 1 }?.let {
            (it[1].toIntOrNull() ?: 0) >= 720
        } ?: false

    private fun loadEpgData() {
        // The EPG query uses server time in seconds; its result sets epgData, which rebuilds the
        // rows.
        val nowTime = ServerTimeHelper.getCurrentTimeInSecconds()
        DBManager.getInstance(application).getNowEpg(nowTime) {
            epgData.value = it
        }
    }

    private fun updateChannelList(isFavorite: Boolean) {
        // Favorites mode rebuilds its list from ChannelController on each call, so favorite
        // changes show up after a refresh.
        channelsData.value =
            if (isFavorite) getFavoritesChannelList() else ChannelController.originVisibleChannels
    }

    private fun createFavoriteCategory(): ChannelCategoryWrapper {
        val favoriteCategory = ChannelCategory().apply {
            name = application.getString(R.string.favorite_categoty_label)
            position = FAVORITES_CATEGORIES_POSITION
        }
        return ChannelCategoryWrapper(favoriteCategory, FAVORITES_CATEGORIES_ID)
    }

    /**
     * Favorites mode gives 0. Otherwise it gives the index of the first channel in that category:
     * -1 if none matches, or 0 if no list is set. categoryPosition must be a valid index into
     * categories.
     */
    fun firstChannelOfCategoryPosition(categoryPosition: Int): Int =
        if (isFavorite) FAVORITES_CATEGORIES_POSITION
        else channelsData.value?.indexOfFirst {
            it.category.toString() == categories[categoryPosition].categoryId
        } ?: 0

    /**
     * Returns null when no selected channel is found in the shown list, and Unit otherwise.
     * Whether to add or remove is decided from the state before the change.
     */
    fun updateCurrentSelectedChannelFavoritesState(onSuccess: (() -> Unit)? = null) : Unit? {
        val channel = getCurrentSelectedChannel()
        return channel?.let {
            val isChannelFavorite = this.isChannelFavorite(it)
            val toastMessage =
                if (!isChannelFavorite) application.getString(R.string.favorites_success_add_msg)
                else application.getString(R.string.favorites_success_remove_msg)

            // Runs only after a successful change. It shows the toast, notifies the controller,
            // saves settings on the server, refreshes the list so favorites mode reflects the
            // change, then calls the caller's callback.
            val onChannelChangedCallback: () -> Unit = {
                ToastUtil.showStyledToastMessage(application, toastMessage)
                ChannelController.onChannelsDataChanged()
                SettingsHelper.saveSettingsOnServer()
                updateChannelList(isFavorite)
                onSuccess?.invoke()
            }

            if (!isChannelFavorite) {
                // If the add fails, only the limit warning is shown, and neither the list nor
                // onSuccess is touched.
                ChannelController.addFavoriteChannel(
                    item = it,
                    onSuccessCallback = onChannelChangedCallback,
                    fallback = {
                        ToastUtil.showStyledToastMessage(
                            context = application,
                            message = application.getString(R.string.favorites_limit_reached_warning)
                        )
                    }
                )
            } else {
                ChannelController.removeChannelFromFavorites(
                    item = it,
                    onSuccessCallback = onChannelChangedCallback
                )
            }
        }
    }

    fun onEpgContextMenuRequested(epg: EPG? = getCurrentSelectedChannel()?.currentEpg) {
        // The pair carries the EPG with the current favorites mode; a null EPG clears the menu
        // data.
        _epgContextMenuData.value = epg?.let { it to isFavorite }
    }

    fun resetEpgContextMenuData() {
        _epgContextMenuData.value = null
    }

    fun updateEpgFavoriteState(epg : EPG) {
        // A true result from updateFavoriteState picks the "added" message; false picks the
        // "removed" one.
        epg.updateFavoriteState().let {
            val addFavoriteMsg =
                if (it) R.string.favorite_assets_add_message
                else R.string.favorites_assets_remove_msg
            ToastUtil.showStyledToastMessage(application, application.getString(addFavoriteMsg))
        }
    }

    /**
     * Gives false when there is no selected channel.
     */
    fun isChannelFavorite(channelItem: ChannelItem? = getCurrentSelectedChannel()): Boolean =
        channelItem?.let { ChannelController.isChannelFavorite(it) } ?: false

    /**
     * Looks only in the currently shown list, so a selected id absent from it yields null.
     */
    private fun getCurrentSelectedChannel() : ChannelItem? =
        currentlySelectedChannelId
            ?.let { selectedChannelId ->
                channelsData.value?.find { it.id == selectedChannelId }
            }
}
