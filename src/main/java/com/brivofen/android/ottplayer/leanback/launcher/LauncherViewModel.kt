/*
 * Holds launcher state as LiveData and runs the network work behind it. init starts device
 * credential lookups where the Application asks for them, initialises the API client and CMS, and
 * registers for EventBus events. authenticate then reuses a stored token or logs in with retries,
 * and publishes the outcome through isAuthenticated. getTvData chains CMS images, channels,
 * settings and categories, which meet in channelsByCategory, and that in turn schedules the next
 * refresh. Other methods load VOD data, banners and recent shows, and check channel restrictions
 * before a play request is posted.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.ChannelSettings
import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import at.favre.lib.bytes.Bytes
import com.bulsatcom.service.IBulsatcomInterface
import com.brivofen.android.ottplayer.BaseLoginActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODListResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.rest.model.ManyRequest
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesManyRequest
import com.brivofen.android.ottplayer.backend.rest.model.SubcategoriesResponse
import com.brivofen.android.ottplayer.backend.rest.model.VodCategoryResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.controller.EPGController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService
import com.brivofen.android.ottplayer.dbupdateservice.mapChannelModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.channels.ImageDataItem
import com.brivofen.android.ottplayer.leanback.launcher.grid.ChannelRestriction
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.menu.ContextMenuEpgReminderEvent
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.model.SettingsWrapper
import com.brivofen.android.ottplayer.model.updateFavoriteState
import com.brivofen.android.ottplayer.service.cms.base.CmsApiListener
import com.brivofen.android.ottplayer.service.cms.base.CmsResult
import com.brivofen.android.ottplayer.service.cms.prismic.Prismic
import com.brivofen.android.ottplayer.service.cms.prismic.loadCarouselBanners
import com.brivofen.android.ottplayer.service.cms.prismic.loadStaticImages
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.utils.TwoSourceMediatorData
import com.brivofen.android.ottplayer.utils.compareListsValues
import com.brivofen.android.ottplayer.utils.getDistinctMap
import com.brivofen.android.ottplayer.utils.isDefaultLauncher
import com.brivofen.android.ottplayer.utils.isRadio
import com.brivofen.android.ottplayer.utils.network.ConnectivityStatus
import java.io.IOException
import java.nio.charset.Charset
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.ExecutionContext
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy
import net.jodah.failsafe.function.AsyncCallable
import net.jodah.failsafe.function.AsyncRunnable
import net.jodah.failsafe.function.CheckedConsumer
import net.jodah.failsafe.function.CheckedBiConsumer
import com.brivofen.android.ottplayer.service.cms.prismic.model.PrismicConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

/**
 * Same loader id the activity passes to initLoader. UNREAD_NOTIFICATIONS_COUNT names the
 * preference that updateUnreadNotificationsCount accumulates.
 */
const val NOTIFS_COUNT_LOADER_ID = 2
const val UNREAD_NOTIFICATIONS_COUNT = "unreadNotificationsCount"

private const val EPG_UPDATE_OFFSET_IN_SEC = 15L

const val PACKAGE_SKYWORTH_FRONT_PANEL_LEDS_SERVICE =
    "com.skyworthdigital.bulsatcom.frontpanelledsservice"
const val ACTION_SKYWORTH_BIND_FRONT_PANEL_LEDS_SERVICE =
    "bulsatcom.intent.action.BIND_SERVICE"

//Copies the channel with its settings and image overrides; null when there is no channel info
private fun ChannelItem.copy(): ChannelItem? {
    // The copy gets a new ChannelSettings built from the current flags and keeps the thumbnail,
    // cover and poster overrides. A channel without channelInfo yields null and drops out of
    // mapNotNull.
    val settings = ChannelSettings(isVisible, isLocked, isTimeShiftAllowed, channelNumber, favoritePosition)
    return channelInfo?.let {
        ChannelItem(it, settings).apply {
            setThumbnailUrlOverride(this@copy.thumbnailUrl)
            setCoverUrlOverride(this@copy.getCoverUrl())
            setPosterUrlOverride(this@copy.getPosterUrl())
        }
    }
}

/**
 * Its single Application constructor is the one LauncherViewModelFactory calls by reflection.
 */
class LauncherViewModel(private val appContext: Application) : ViewModel() {
    /**
     * At most one credential task is kept: maybeSetBackendCredentialsBeacon cancels the previous
     * one, and onPostExecute, onCancelled and onCleared clear the field.
     */
    private var beaconCredentialsRetrieverTask: BeaconCredentialsRetrieverTask? = null

    /**
     * Null when the Application is not the app's own subclass; the isHP4406 and isBeacon checks
     * then count as false.
     */
    val application: com.brivofen.android.ottplayer.Application? =
            appContext as? com.brivofen.android.ottplayer.Application
    val appRowTitle: String = appContext.getString(R.string.row_apps)
    val recentRowTitle: String = appContext.getString(R.string.row_recent)
    val videoLibraryTitle: String = appContext.getString(R.string.row_video_library)
    val favoriteChannelsTitle: String = appContext.getString(R.string.row_favorite_channels)
    private val prismicService = Prismic()

    /**
     * Maps category id to wrapper; a failed request publishes an empty map so channelsByCategory
     * still recomputes.
     */
    private val _categoriesData: MutableLiveData<Map<String, ChannelCategoryWrapper>?> = MutableLiveData()

    /**
     * Copies of the ChannelController channels, grouped by the string form of their category id.
     * Failed settings or channel requests publish an empty map.
     */
    private val _channelsData: MediatorLiveData<Map<String?, List<ChannelItem>>?> =
            MediatorLiveData<Map<String?, List<ChannelItem>>?>().apply {
                addSource(ChannelController.channelsData) { result ->
                    value =
                            result?.mapNotNull { it.copy() }
                                    ?.groupBy { it.category.toString() }
                }
            }

    /**
     * Renames each channel group from category id to that category's name and drops groups whose
     * id has no category or no name. Example: {"5": [a], "9": [b]} with only 5 named News gives
     * {"News": [a]}; with no categories the result is empty. Two ids with the same name collapse
     * into one entry, keeping the later group. getDistinctMap applies shouldUpdateChannels to the
     * emitted maps.
     */
    val channelsByCategory: LiveData<Map<String, List<ChannelItem>?>?> = TwoSourceMediatorData(_categoriesData, _channelsData) { categories, channelsMap ->
        val mappedCategoryChannels = channelsMap?.mapKeys { (categoryId, _) ->
            categories?.entries?.firstOrNull { it.key == categoryId }?.value?.name
        }?.filterKeys { it != null }?.mapKeys { it.key as String }
                ?: emptyMap()
        // Runs on every recomputation, so each channel or category update cancels and reschedules
        // the refresh timer.
        setChannelUpdateTask(mappedCategoryChannels)
        return@TwoSourceMediatorData mappedCategoryChannels as Map<String, List<ChannelItem>?>

    }.getDistinctMap { oldList, newList ->
        shouldUpdateChannels(oldList, newList)
    }

    private val _hasUnreadNotifications = MutableLiveData<Boolean>()

    /**
     * Last getMyShows result, unfiltered; _recentWatched filters it again by channel visibility
     * whenever channel data changes.
     */
    private var recentlyWatchedEpgs = listOf<EPG>()

    private val _recentWatched = MediatorLiveData<List<EPG>>().apply {
        addSource(ChannelController.channelsData) {
            value = recentlyWatchedEpgs.filter { epg -> ChannelController.getChannelItemVisibleState(epg.chan_id) }
        }
    }

    /**
     * Created on first access from favoriteChannelsDataSource.
     */
    val favoriteChannelsData: LiveData<List<ChannelItem>> by lazy { favoriteChannelsDataSource() }

    private val _networkAvailabilityData = MutableLiveData<ConnectivityStatus>()

    private val _isDefaultLauncherData = MutableLiveData<Boolean>()

    /**
     * Posted only by tryToPlayEpg when the channel has no restriction; the flag says whether
     * playback came from favourites.
     */
    private val _playChannelData = MutableLiveData<Pair<EPG, Boolean>?>()

    private val _playVodItemData = MutableLiveData<EPGVOD?>()

    /**
     * Banner lists from CMS requests; carouselItems forwards every value.
     */
    internal val carouselItemsFromCms = MutableLiveData<List<CarouselItem>>()

    /**
     * Starts with one ErrorItem. When connectivity reports connected, banners are requested if the
     * CMS is ready, and otherwise the CMS is initialised with no callback. When disconnected, a
     * no-network ErrorItem replaces the list.
     */
    val carouselItems: LiveData<List<CarouselItem>> by lazy {
        MediatorLiveData<List<CarouselItem>>().apply {
            this.value = listOf(CarouselItem.ErrorItem())
            addSource(getNetworkAvailabilityData()) {
                if (it?.isConnected == true) {
                    if (prismicService.isInitialized()) {
                        requestCarouselItems("launcher")
                    } else {
                        initPrismic()
                    }
                } else {
                    this.value = listOf(
                            CarouselItem.ErrorItem(
                                    R.string.dialog_no_network_connection_info_title,
                                    R.drawable.ic_notice_icon
                            )
                    )
                }
            }
            addSource(carouselItemsFromCms) {
                this.value = it
            }
        }
    }

    /**
     * Archive banners, published by requestArchiveBanners and observed by the archive home screen.
     */
    private val archiveCarouselItems = MutableLiveData<List<CarouselItem>>()

    /**
     * Retries only IOException failures, with delays doubling from 1 s up to 32 s, and stops after
     * 60 s in total. Example: waits of 1, 2, 4, 8 and 16 s already use 31 of the 60 s.
     */
    private val mRetryPolicy: RetryPolicy = RetryPolicy().retryOn(IOException::class.java).withBackoff(1, 32, TimeUnit.SECONDS).withMaxDuration(60, TimeUnit.SECONDS)

    /**
     * Null until device credentials have been read on isHP4406 or isBeacon devices; on those
     * devices authenticate waits for a value before logging in.
     */
    private val hasBackendCredentials = MutableLiveData<Boolean>()

    /**
     * Authentication outcome; set in init and replaced by each token check or login result.
     */
    private var mIsAuthenticated = MutableLiveData<Boolean>()

    private val mCanGetEpgChanges: CanGetEpgChanges = CanGetEpgChanges(this)

    /**
     * True while the EPG database service runs, false after its finished or failed event, and null
     * before the first run; callers differ on how they treat null.
     */
    var mIsUpdatingLocalEpgData = MutableLiveData<Boolean>()

    private val _vodCategoryResponse = MutableLiveData<VodCategoryResponse?>()
    val vodCategoryResponse: LiveData<VodCategoryResponse?> = _vodCategoryResponse

    private val _channelImageOverrides = MutableLiveData<ImageDataItem?>()
    val channelImageOverrides: LiveData<ImageDataItem?> = _channelImageOverrides

    private val _vodSubcategories = MutableLiveData<SubcategoriesResponse?>()
    val vodSubcategories: LiveData<SubcategoriesResponse?> = _vodSubcategories

    private val _vodSubcategoriesMany = MutableLiveData<Pair<Category, EPGVODResponse<EPGVOD>?>?>()
    val vodSubcategoriesMany: LiveData<Pair<Category, EPGVODResponse<EPGVOD>?>?> = _vodSubcategoriesMany

    /**
     * Subcategory responses per Category, filled on successful loads; VodCategoryLifecycleObserver
     * clears it on start and on stop.
     */
    var subCategoriesCachedData: MutableMap<Category?, EPGVODResponse<EPGVOD>?> = mutableMapOf()

    /**
     * Pending TV data refresh; replaced on each setChannelUpdateTask call.
     */
    private var updateTimer: Timer? = null

    /**
     * Order: credential retrieval starts first and finishes asynchronously. Then the API client
     * gets the stored base URL, the CMS starts initialising, and the model registers for EventBus
     * events until onCleared.
     */
    init {
        maybeSetBackendCredentialsHP4406()
        maybeSetBackendCredentialsBeacon()
        MHApi.init(SharedPreferencesHelper.getAppPrefs().getString("base_url", ""), true)
        initPrismic()
        EventBus.getDefault().register(this)
        // Starts as authenticated when the app is not the default launcher and as unauthenticated
        // when it is; authenticate overwrites the value later.
        mIsAuthenticated.value = !isDefaultLauncher()
    }

    private fun shouldUpdateChannels(oldList: List<ChannelItem>?, newList: List<ChannelItem>?): Boolean {
        return compareListsValues(oldList, newList) { t1, t2 ->
            t1 == t2
        }
    }

    fun getHasUnreadNotifications(): LiveData<Boolean> = _hasUnreadNotifications

    fun getRecentWatched(): LiveData<List<EPG>> = _recentWatched

    fun getNetworkAvailabilityData(): LiveData<ConnectivityStatus> = _networkAvailabilityData

    fun isDefaultLauncherData(): LiveData<Boolean> = _isDefaultLauncherData

    fun getPlayChannelData(): LiveData<Pair<EPG, Boolean>?> = _playChannelData

    fun getPlayVodItemData(): LiveData<EPGVOD?> = _playVodItemData

    fun getArchiveCarouselItems() = archiveCarouselItems

    fun isAuthenticated() = mIsAuthenticated

    fun getCanGetEpgChanges(): MediatorLiveData<Boolean> = mCanGetEpgChanges

    fun isUpdatingLocalEpgData(): MutableLiveData<Boolean> = mIsUpdatingLocalEpgData


    /**
     * Publishes the categories with postValue, so the callback may run on any thread; on failure
     * observers keep the last value.
     */
    fun loadVideoLibraryData() {
        MHApi.getInstance().getVodCategories(object : ARestService.WrapperCallback<VodCategoryResponse> {
            override fun success(response: VodCategoryResponse?) {
                _vodCategoryResponse.postValue(response)
            }

            override fun failure(call: Call<VodCategoryResponse>?, t: Throwable) {
            }
        })
    }

    fun loadSubcategories(categoryId: String) {
        MHApi.getInstance().getVodSubcategories(categoryId, object : ARestService.WrapperCallback<SubcategoriesResponse> {
            override fun success(response: SubcategoriesResponse?) {
                _vodSubcategories.postValue(response)
            }

            override fun failure(call: Call<SubcategoriesResponse>, t: Throwable) {
            }

        })
    }

    /**
     * Serves a cached response at once when one exists. Otherwise one request carries every
     * subcategory id, and a null subcategory list sends none. A success is posted and cached,
     * while a failure caches nothing, so the next call asks again.
     */
    fun loadSubcategoriesMany(category: Category) {
        if (subCategoriesCachedData.containsKey(category)) {
            _vodSubcategoriesMany.postValue(Pair(category, subCategoriesCachedData.getValue(category)))
            return
        }
        val request = SubcategoriesManyRequest()
        category.subcategories.orEmpty().map {
            ManyRequest(id = it.id)
        }
            .let {
                request.subcategoriesData += (
                    it
                )
            }

        MHApi.getInstance().getVodSubcategoriesMany(request, object : ARestService.WrapperCallback<EPGVODResponse<EPGVOD>> {
            override fun success(response: EPGVODResponse<EPGVOD>?) {
                _vodSubcategoriesMany.postValue(Pair(category, response))
                subCategoriesCachedData[category] = response
            }

            override fun failure(call: Call<EPGVODResponse<EPGVOD>>, t: Throwable) {
            }

        })

    }

    /**
     * Stops the credential task and EventBus delivery when the model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        beaconCredentialsRetrieverTask?.cancel(true)
        beaconCredentialsRetrieverTask = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * The callback runs on completion whether the CMS setup succeeded or failed.
     */
    private fun initPrismic(initCallback: (() -> Unit)? = null) {
        with(prismicService) {
            init(object : CmsApiListener<PrismicConfig> {
                override fun onComplete(result: CmsResult<PrismicConfig>) {
                    initCallback?.invoke()
                }
            })
        }
    }

    private fun requestStaticImageData() {
        if (prismicService.isInitialized()) {
            loadStaticImagesDataFromCMS()
        } else {
            initPrismic(this::loadStaticImagesDataFromCMS)
        }
    }

    /**
     * A CMS error counts as no image data. Channels and categories are requested in both cases, so
     * TV data loads even without image overrides.
     */
    private fun loadStaticImagesDataFromCMS() {
        prismicService.loadStaticImages(object : CmsApiListener<ImageDataItem?> {
            override fun onComplete(result: CmsResult<ImageDataItem?>) {
                val prismicImageData: ImageDataItem? = when (result) {
                    is CmsResult.Success -> {
                        result.data
                    }

                    is CmsResult.Error -> {
                        null
                    }
                }
                _channelImageOverrides.value = prismicImageData
                getAvailableChannels(prismicImageData)
                getCategories()
            }
        })
    }

    /**
     * For types other than "VOD_CATEGORIES", loads banners of that type. A null success list
     * becomes an empty list, and an error becomes a single ErrorItem.
     */
    fun requestCarouselItems(documentType: String) {

        if (documentType == "VOD_CATEGORIES") {
            print("")
        } else {
            prismicService.loadCarouselBanners(object : CmsApiListener<List<CarouselItem>> {
                override fun onComplete(result: CmsResult<List<CarouselItem>>) {
                    carouselItemsFromCms.value = when (result) {
                        is CmsResult.Success -> {
                            result.data as List<CarouselItem>? ?: emptyList()
                        }

                        is CmsResult.Error -> listOf(CarouselItem.ErrorItem())
                    }
                }
            }, documentType)
        }
    }

    /**
     * Unlike requestCarouselItems, a success with null data is published as null, which
     * updateViewPagerAdapter shows as an ErrorItem once an adapter exists.
     */
    fun requestArchiveBanners() {
        prismicService.loadCarouselBanners(
                object : CmsApiListener<List<CarouselItem>> {
                    override fun onComplete(result: CmsResult<List<CarouselItem>>) {
                        getArchiveCarouselItems().value =
                                when (result) {
                                    is CmsResult.Success -> {
                                        result.data as List<CarouselItem>?
                                    }

                                    is CmsResult.Error -> listOf(CarouselItem.ErrorItem())
                                }
                    }
                }, "archive"
        )
    }

    /**
     * Entry to the TV data chain: static images first, then channels with settings, plus
     * categories. The refresh timer also calls it from its own thread.
     */
    fun getTvData() {
        requestStaticImageData()
    }

    /**
     * EpgResponseCallback reduces the response to its first EPG; on failure the caller receives a
     * null call.
     */
    fun requestEpg(tvShowId: String, callback: ARestService.WrapperCallback<EPG>) {
        MHApi.getInstance().getEpgByEventId(tvShowId, EpgResponseCallback(object : ARestService.WrapperCallback<EPG> {
            override fun success(result: EPG?) {
                callback.success(result)
            }

            override fun failure(call: Call<EPG>?, t: Throwable) {
                callback.failure(call, t)
            }
        }))
    }

    /**
     * Checks restrictions first and posts a play request only when there are none; the caller
     * handles every other result.
     */
    fun tryToPlayEpg(epg: EPG, isFromFavoriteChannel: Boolean = false): ChannelRestriction {
        val result = checkChannelForRestrictions(epg)
        if (result == ChannelRestriction.NoRestriction) {
            _playChannelData.postValue(Pair(epg, isFromFavoriteChannel))
        }
        return result
    }

    /**
     * Order decides: access 0 means paid even if the channel is also locked, and an unknown
     * channel id gives NoRestriction.
     */
    fun checkChannelForRestrictions(epg: EPG): ChannelRestriction {
        val channel = ChannelController.getChannelItemByID(epg.chan_id)
        return if (channel?.access == 0) {
            ChannelRestriction.PaidChannel
        } else if (channel?.isLocked == true) {
            ChannelRestriction.LockedChannel(channel)
        } else {
            ChannelRestriction.NoRestriction
        }
    }

    /**
     * On success the same image data is passed on to getSettings. A null response ends the chain
     * quietly, and a failure publishes an empty channel map.
     */
    private fun getAvailableChannels(prismicImageData: ImageDataItem?): ARestService.WrapperCallback<ChannelsResponse> {
        val callback = object : ARestService.WrapperCallback<ChannelsResponse> {
            override fun success(response: ChannelsResponse?) {
                if (response != null) {
                    getSettings(response, prismicImageData)
                }
            }

            override fun failure(call: Call<ChannelsResponse?>?, t: Throwable) {
                _channelsData.value = mapOf()
            }
        }
        MHApi.getInstance().getAvailableChannels(callback)
        return callback
    }

    /**
     * Applies the settings to the controllers, merges them into the channels and sorts the list.
     * onChannelsDataChanged fires even when the body is null, but not on failure, which empties
     * the channel map instead.
     */
    private fun getSettings(channelsResponse: ChannelsResponse, prismicImageData: ImageDataItem?): ARestService.WrapperCallback<SettingsWrapper> {
        val callback = object : ARestService.WrapperCallback<SettingsWrapper> {
            override fun success(settingsResponse: SettingsWrapper?) {
                if (settingsResponse != null) {
                    SettingsHelper.onSettingsReceived(settingsResponse)
                    EPGController.getInstance().setEpgPreffs(appContext, settingsResponse.epgPreffs)
                    ChannelController.setUnlockChannelPeriod(settingsResponse.unlockChannelPeriod)
                    ChannelController.setIsClockAlwaysOn(settingsResponse.isClockAlwaysOn)

                    updateChannelSettings(channelsResponse, prismicImageData, settingsResponse)

                    ChannelController.sortChannelList()
                }
                ChannelController.onChannelsDataChanged()
            }

            override fun failure(call: Call<SettingsWrapper?>, t: Throwable) {
                _channelsData.value = mapOf()
            }
        }
        MHApi.getInstance().getSettings(callback)
        return callback
    }

    /**
     * Order: controller settings, settings upload, radio image overrides, database write, then
     * recent shows, so the overrides are applied before the channels are written.
     */
    private fun updateChannelSettings(channelsResponse: ChannelsResponse, channelsImageData: ImageDataItem?, userSavedResult: SettingsWrapper) {
        val channels = arrayListOf(*channelsResponse.data.values.toTypedArray())
        ChannelController.updateChannelSettings(channels, userSavedResult.savedChannelPreffs, userSavedResult.savedDeviceSettingsItemList)
        SettingsHelper.saveSettingsOnServer()
        updateChannelsImageUrls(channelsImageData)
        fillDbWithChannels(ChannelController.channelList)
        loadRecentWatched()
    }

    /**
     * Only radio channels receive the CMS images; nothing happens without image data or without
     * channels.
     */
    private fun updateChannelsImageUrls(channelsImageData: ImageDataItem?) {
        channelsImageData ?: return
        ChannelController.channelList?.takeIf { it.isNotEmpty() }
                ?.filter { it.isRadio() }
                ?.forEach {
                    it.setThumbnailUrlOverride(channelsImageData.tumbUrl)
                    it.setCoverUrlOverride(channelsImageData.coverImageUrl)
                    it.setPosterUrlOverride(channelsImageData.wallpaperUrl)
                }
    }

    private fun fillDbWithChannels(channelList: List<ChannelItem>?) {
        val dbManager: IDBManager = DBManager.getInstance(appContext)
        dbManager.updateChannels(mapChannelModel(channelList.orEmpty()))
    }

    /**
     * Null entries are dropped, and only programmes on visible channels are published.
     */
    private fun loadRecentWatched(): ARestService.WrapperCallback<EPGResponseNew> {
        val callback = object : ARestService.WrapperCallback<EPGResponseNew> {
            override fun success(epgResponse: EPGResponseNew?) {
                recentlyWatchedEpgs = epgResponse?.epgs?.filterNotNull() ?: listOf()
                _recentWatched.value = recentlyWatchedEpgs.filter { epg -> ChannelController.getChannelItemVisibleState(epg.chan_id) }
            }

            override fun failure(call: Call<EPGResponseNew?>?, t: Throwable) {
            }
        }
        MHApi.getInstance().getMyShows(callback)
        return callback
    }

    /**
     * Categories reach ChannelController before they are published.
     */
    private fun getCategories(): ARestService.WrapperCallback<MutableMap<String, ChannelCategoryWrapper>> {
        val callback = object : ARestService.WrapperCallback<MutableMap<String, ChannelCategoryWrapper>> {
            override fun success(response: MutableMap<String, ChannelCategoryWrapper>?) {
                ChannelController.onCategoriesReceived(response)
                _categoriesData.value = response
            }

            override fun failure(call: Call<MutableMap<String, ChannelCategoryWrapper>?>?, t: Throwable) {
                _categoriesData.value = mapOf()
            }
        }
        MHApi.getInstance().getChannelCategories(callback)
        return callback
    }

    fun updateConnectivityStatus(connectivityStatus: ConnectivityStatus) {
        _networkAvailabilityData.value = connectivityStatus
    }

    /**
     * Only programmes whose stop lies in the future count, and a missing stop counts as 0. When no
     * programme qualifies, the delay falls back to 15000 ms.
     */
    fun setChannelUpdateTask(channelsMap: Map<String, List<ChannelItem>>?) {
        stopChannelUpdateTask()
        val channelList = channelsMap?.values?.flatten().orEmpty()
        val timeNow = ServerTimeHelper.getCurrentTimeInSecconds()
        val currentEpg = channelList
                .filter { (it.currentEpg?.stop ?: 0) > timeNow }
                .minByOrNull { it.currentEpg?.stop ?: 0 }
                ?.currentEpg
        updateTimer = Timer()
        // Refresh 15 seconds after the earliest running program ends
        val taskDelay = currentEpg?.let {
            (it.stop!!.plus(15) - timeNow) * 1000
        } ?: 15000L
        // Example: now 1000 s and an earliest stop of 1100 s give (1100 + 15 − 1000) × 1000 =
        // 115000 ms.
        updateTimer?.schedule(object : TimerTask() {
            override fun run() {
                getTvData()
            }
        }, taskDelay)
    }

    private fun stopChannelUpdateTask() {
        updateTimer?.apply {
            cancel()
            purge()
        }
        updateTimer = null
    }

    /**
     * Recomputes on every call and publishes to _isDefaultLauncherData only when the value
     * changed.
     */
    fun isDefaultLauncher(): Boolean {
        val isDefaultLauncher = appContext.isDefaultLauncher()
        if (_isDefaultLauncherData.value == isDefaultLauncher) {
            return isDefaultLauncher
        }
        _isDefaultLauncherData.value = isDefaultLauncher
        return isDefaultLauncher
    }

    /**
     * On isHP4406 devices, binds the device service and builds credentials from it. The username
     * is the serial hex decoded as ASCII with spaces removed, plus a fixed domain, and the
     * password is the key hex. Missing or undecodable values, a failed bind or a disconnect mark
     * the credentials as unavailable.
     */
    private fun maybeSetBackendCredentialsHP4406() {
        if (application?.isHP4406 != true) {
            return
        }
        val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                val ibi = IBulsatcomInterface.Stub.asInterface(service)
                val serialHex = ibi.serialHex
                val serial: String? = ibi.keyHex
                // The service is unbound as soon as both values are read.
                application.unbindService(this)
                val macAddress: String? = try {
                    Bytes.parseHex(serialHex).encodeCharset(Charset.forName("US-ASCII")).replace(" ", "")
                } catch (e: Exception) {
                    null
                }
                if (macAddress.isNullOrEmpty() || serial.isNullOrEmpty()) {
                    hasBackendCredentials.value = false
                } else {
                    val username: String = macAddress + "@play.tvbox.example"
                    val password = serial
                    val appPrefs = SharedPreferencesHelper.getAppPrefs()
                    val defaultLoginUsername = SecuredSharedPrefsHelper.getSecureString("loginUsername", null, application, appPrefs)
                    val defaultLoginPassword = SecuredSharedPrefsHelper.getSecureString("loginPassword", null, application, appPrefs)
                    // Stored credentials are replaced only when they are missing or different.
                    // Replacing them also drops the token, its expiry and lastUsername, so
                    // authenticate has to log in afresh.
                    if (defaultLoginUsername.isNullOrEmpty() ||
                            defaultLoginUsername != username ||
                            defaultLoginPassword.isNullOrEmpty() ||
                            defaultLoginPassword != password) {
                        SecuredSharedPrefsHelper.putSecureString("loginUsername", username, application, appPrefs)
                        SecuredSharedPrefsHelper.putSecureString("loginPassword", password, application, appPrefs)
                        appPrefs.edit()
                                .remove("login_token")
                                .remove("token_expire_time")
                                .remove("lastUsername")
                                .apply()
                    }
                    hasBackendCredentials.value = true
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                application.unbindService(this)
                hasBackendCredentials.value = false
            }
        }

        val intent = Intent("bulsatcom.intent.action.BIND_SERVICE")
        intent.setPackage("com.skyworthdigital.bulsatcom.frontpanelledsservice")
        val bindResult = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        if (!bindResult) {
            hasBackendCredentials.value = false
        }
    }


    /**
     * On isBeacon devices, reads the credentials on a background task, cancelling any previous
     * task first.
     */
    @SuppressLint("Range")
    private fun maybeSetBackendCredentialsBeacon() {
        if (application?.isBeacon != true) {
            return
        }
        beaconCredentialsRetrieverTask?.cancel(true)
        beaconCredentialsRetrieverTask = BeaconCredentialsRetrieverTask()
        beaconCredentialsRetrieverTask?.execute()
    }

    /**
     * On device builds with no credentials result yet, a one-shot observer waits, then calls
     * authenticate again on true and marks failure otherwise. After that, a stored token that is
     * still fresh enough is checked; failing that, the secured credentials, then the plain stored
     * ones, are used to log in. With none of these, nothing changes.
     */
    fun authenticate() {
        if (application?.isHP4406 == true || application?.isBeacon == true) {
            val hasBackendCredentialsValue = hasBackendCredentials.value
            if (hasBackendCredentialsValue == null) {
                val observer = object : Observer<Boolean?> {
                    override fun onChanged(hasCreds: Boolean?) {
                        hasBackendCredentials.removeObserver(this)
                        if (hasCreds == true) {
                            authenticate()
                        } else {
                            mIsAuthenticated.value = false
                        }
                    }
                }
                hasBackendCredentials.observeForever(observer)
                return
            } else if (!hasBackendCredentialsValue) {
                mIsAuthenticated.value = false
                return
            }
        }
        val sp = SharedPreferencesHelper.getAppPrefs()
        val lastLoginUsername = sp.getString("loginUsername", null)
        val lastLoginPassword = sp.getString("loginPassword", null)
        val defaultLoginUsername = SecuredSharedPrefsHelper.getSecureString("loginUsername", null, appContext, sp)
        val defaultLoginPassword = SecuredSharedPrefsHelper.getSecureString("loginPassword", null, appContext, sp)
        val token = SecuredSharedPrefsHelper.getSecureString("login_token", "", appContext, sp)
        val expTime = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0L)
        // The stored token is only reused while it is valid for more than two more hours
        val expirationDateThreshold: Date = Date().apply { time = expTime - 2 * 60 * 60_000L }
        val currentDate = Date().apply { time = ServerTimeHelper.getCurrentTime() }
        // Example: a token expiring at 10:00 has a threshold of 08:00, so at 07:59 it is checked,
        // and from 08:00 on a new login is made.
        val tokenShouldBeChecked = currentDate.before(expirationDateThreshold)
        if (!token.isNullOrEmpty() && tokenShouldBeChecked) {
            checkForValidToken(token, expTime)
        } else if (defaultLoginUsername != null && defaultLoginPassword != null) {
            executeLoginWithUsernameAndPassword(defaultLoginUsername, defaultLoginPassword)
        } else if (lastLoginUsername != null && lastLoginPassword != null) {
            executeLoginWithUsernameAndPassword(lastLoginUsername, lastLoginPassword)
        }
    }

    /**
     * The token is installed in AuthenticationManager before the check, so the request carries it.
     * The check retries under mRetryPolicy on its own single-thread scheduler, which is shut down
     * on either outcome. A failure clears the login data and then decides whether to log in again.
     */
    private fun checkForValidToken(validToken: String, expirationTime: Long) {
        AuthenticationManager.getInstance().setLoginData(LoginDataWrapper(validToken, expirationTime.toInt()))
        val scheduler = Executors.newScheduledThreadPool(1)
        Failsafe.with<Any>(mRetryPolicy)
                .with(scheduler)
                .onSuccess(CheckedConsumer<Any?> {
                    scheduler.shutdown()
                    mIsAuthenticated.value = true
                })
                .onFailure(CheckedConsumer<Throwable> {
                    scheduler.shutdown()
                    AuthenticationManager.getInstance().setLoginData(null)
                    onCheckForValidTokenFailure(it)
                    // onCheckForValidTokenFailure runs before the value turns false, so a new
                    // login that succeeds afterwards sets it back to true.
                    mIsAuthenticated.value = false
                })
                .runAsync(AsyncRunnable { execution:
                                        AsyncExecution ->
                    MHApi.getInstance().checkForValidToken(object :
                            FailsafeWrapperCallback<Void?>(execution) {
                        override fun success(response: Void?) {
                            complete()
                        }

                        override fun failure(call: Call<Void?>, t: Throwable) {
                            retry(t)
                        }
                    }, false, false)
                })
    }

    /**
     * A null failure, or a BadRequestException with subcode 200004 or 200020, drops the stored
     * token and expiry and calls authenticate, which then logs in with stored credentials. Any
     * other failure keeps the token.
     */
    private fun onCheckForValidTokenFailure(t: Throwable?) {
        val sp = SharedPreferencesHelper.getAppPrefs()
        if (t == null) {
            sp.edit()
                    .remove("login_token")
                    .remove("token_expire_time")
                    .apply()
            authenticate()
        } else if (t is BadRequestException) {
            when ((t).errorBody?.subcode ?: -1) {
                200004, 200020 -> {
                    sp.edit()
                            .remove("login_token")
                            .remove("token_expire_time")
                            .apply()
                    authenticate()
                }
            }
        }
    }

    /**
     * Logs in with retries on its own single-thread scheduler; on success the new token is stored
     * before the state becomes true.
     */
    private fun executeLoginWithUsernameAndPassword(username: String, password: String) {
        val scheduler = Executors.newScheduledThreadPool(1)
        Failsafe.with<LoginResponse?>(mRetryPolicy)
                .with(scheduler)
                .onSuccess(CheckedBiConsumer<LoginResponse, ExecutionContext> { result: LoginResponse, context: ExecutionContext ->
                    scheduler.shutdown()
                    onLoginSuccess(username, password, LoginDataWrapper(result.data), context.getElapsedTime().toMillis())
                    mIsAuthenticated.value = true
                })
                .onFailure(CheckedConsumer<Throwable> {
                    scheduler.shutdown()
                    onLoginFailure(it)
                    mIsAuthenticated.value = false
                })
                .getAsync(AsyncCallable { execution:
                                        AsyncExecution ->
                    MHApi.getInstance().login(BaseLoginActivity.LoginCallback(execution), username, password, false)
                })
    }

    /**
     * Stores the token, writes lastUsername only when it changed, and sets the expiry to server
     * time plus expiresIn seconds. Example: an expiresIn of 86400 adds 86400000 ms.
     */
    private fun onLoginSuccess(username: String, password: String, result: LoginDataWrapper, elapsedTimeMillis: Long) {
        val sp = SharedPreferencesHelper.getAppPrefs()
        SecuredSharedPrefsHelper.putSecureString("login_token", result.accessToken, appContext, sp)
        var lastUsername = sp.getString("lastUsername", null)
        if (username != lastUsername) {
            sp.edit().putString("lastUsername", username).apply()
        }
        val expirationTime = ServerTimeHelper.getCurrentTime() + result.expiresIn * 1000L
        sp.edit().putLong("token_expire_time", expirationTime).apply()
        AuthenticationManager.getInstance().setLoginData(result)
    }

    private fun onLoginFailure(t: Throwable) {
    }

    /**
     * Starts the EPG database service with event posting on and marks data as updating until one
     * of the two handlers below clears it.
     */
    fun getEpgChanges() {
        val intent = Intent(appContext, UpdateEPGDbService::class.java).putExtra("PostEvents", true)
        appContext.startService(intent)
        mIsUpdatingLocalEpgData.value = true
    }

    /**
     * Sticky events are removed after handling, so a later registration does not receive them
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFinished(event: DbUpdateFinishedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        mIsUpdatingLocalEpgData.value = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        mIsUpdatingLocalEpgData.value = false
    }

    /**
     * A reminder change from the context menu refreshes the favourite programme list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(event: ContextMenuEpgReminderEvent) {
        EPGController.getInstance().updateFavoriteEpgList(appContext)
    }

    /**
     * Adds the new count to the stored total; the zero check gives the same sum either way.
     * Example: a stored 3 and a new count of 2 store 5. Each loader delivery adds again until
     * markAllNotificationAsRead stores 0.
     */
    fun updateUnreadNotificationsCount(newNotificationCount: Int) {
        val sp = SharedPreferencesHelper.getAppPrefs()
        val unreadNotificationsCount = sp.getInt("unreadNotificationsCount", 0)

        val unreadNotifications = if (unreadNotificationsCount != 0)
            unreadNotificationsCount + newNotificationCount
        else newNotificationCount

        sp.edit().putInt("unreadNotificationsCount", unreadNotifications).apply()
        _hasUnreadNotifications.value = unreadNotifications > 0
    }

    fun markAllNotificationAsRead() {
        val sp = SharedPreferencesHelper.getAppPrefs()
        sp.edit().putInt("unreadNotificationsCount", 0).apply()
        _hasUnreadNotifications.value = false
    }

    /**
     * A channel counts as a favourite when its stored favoritePosition is not -1. An id the
     * controller does not know also takes the removal path, since null differs from -1. Adding can
     * fail at the favourites limit, which shows a warning.
     */
    fun updateChannelFavoritesState(channel: ChannelItem) {
        val isRemoveFromFavorites = ChannelController.getChannelById(channel.id)?.favoritePosition != -1
        if (isRemoveFromFavorites) {
            val onSuccess: () -> Unit = {
                ToastUtil.showStyledToastMessage(appContext, appContext.getString(R.string.favorites_success_remove_msg))
                ChannelController.onChannelsDataChanged()
                SettingsHelper.saveSettingsOnServer()
            }
            ChannelController.removeChannelFromFavorites(channel, onSuccess)
        } else {
            val onSuccess: () -> Unit = {
                ToastUtil.showStyledToastMessage(appContext, appContext.getString(R.string.favorites_success_add_msg))
                ChannelController.onChannelsDataChanged()
                SettingsHelper.saveSettingsOnServer()
            }
            val onError: () -> Unit = {
                ToastUtil.showStyledToastMessage(appContext, appContext.getString(R.string.favorites_limit_reached_warning))
            }
            ChannelController.addFavoriteChannel(channel, onSuccess, onError)
        }
    }

    /**
     * updateFavoriteState reports whether the programme became a favourite, which picks the toast
     * text.
     */
    fun updateEpgFavoriteState(epg: EPG) {
        val message = if (epg.updateFavoriteState()) R.string.favorite_assets_add_message else R.string.favorites_assets_remove_msg
        ToastUtil.showStyledToastMessage(appContext, appContext.getString(message))
    }

    /**
     * Publishes the first VOD item of the response; an empty or null response publishes null,
     * which the activity ignores.
     */
    fun openVodItemWithId(vodAssetId: String) {
        MHApi.getInstance().getVodByBaseContentId(vodAssetId, object : ARestService.WrapperCallback<EPGVODListResponse?> {
            override fun success(response: EPGVODListResponse?) {
                _playVodItemData.value = response?.data?.firstOrNull()
            }

            override fun failure(call: Call<EPGVODListResponse?>?, t: Throwable?) {

            }
        })
    }

    /**
     * Reads the last row of the device credentials provider. The username is usid plus a fixed
     * domain and the password is secret, stored under the same replace rules as the isHP4406 path.
     * Query errors, missing values or cancellation return false, and the cursor is always closed.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class BeaconCredentialsRetrieverTask: AsyncTask<Void, Void, Boolean>() {
        @SuppressLint("Range")
        override fun doInBackground(vararg params: Void?): Boolean {
            var cursor: Cursor? = null
            try {
                val cr = appContext.contentResolver ?: return false
                cursor = cr.query(
                        Uri.parse(BEACON_CONTENT_URI_CREDENTIALS),
                        arrayOf(BEACON_CREDENTIALS_COLUMN_USID, BEACON_CREDENTIALS_COLUMN_SECRET),
                        null,
                        null,
                        null
                )
            } catch (e: Exception) {
                return false
            }
            try {
                var usid: String? = null
                var secret: String? = null
                if (cursor != null && cursor.moveToLast()) {
                    val usidCol = cursor.getColumnIndex(BEACON_CREDENTIALS_COLUMN_USID)
                    if (usidCol >= 0) {
                        usid = cursor.getString(usidCol)
                    }
                    val secretCol = cursor.getColumnIndex(BEACON_CREDENTIALS_COLUMN_SECRET)
                    if (secretCol >= 0) {
                        secret = cursor.getString(secretCol)
                    }
                }
                if (isCancelled) {
                    return false
                }
                if (usid.isNullOrEmpty() || secret.isNullOrEmpty()) {
                    return false
                } else {
                    val username: String = usid + "@play.tvbox.example"
                    val password = secret
                    val appPrefs = SharedPreferencesHelper.getAppPrefs()
                    val defaultLoginUsername = SecuredSharedPrefsHelper.getSecureString("loginUsername", null, appContext, appPrefs)
                    val defaultLoginPassword = SecuredSharedPrefsHelper.getSecureString("loginPassword", null, appContext, appPrefs)
                    if (defaultLoginUsername.isNullOrEmpty() ||
                            defaultLoginUsername != username ||
                            defaultLoginPassword.isNullOrEmpty() ||
                            defaultLoginPassword != password) {
                        SecuredSharedPrefsHelper.putSecureString("loginUsername", username, appContext, appPrefs)
                        SecuredSharedPrefsHelper.putSecureString("loginPassword", password, appContext, appPrefs)
                        appPrefs.edit()
                                .remove("login_token")
                                .remove("token_expire_time")
                                .remove("lastUsername")
                                .apply()
                    }
                    return true
                }
            } catch (e: Exception) {
                return false
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }

        /**
         * Publishes the result as the credentials flag, which releases a waiting authenticate.
         */
        override fun onPostExecute(result: Boolean?) {
            beaconCredentialsRetrieverTask = null
            hasBackendCredentials.value = result
        }

        /**
         * Cancellation counts as having no credentials.
         */
        override fun onCancelled() {
            beaconCredentialsRetrieverTask = null
            hasBackendCredentials.value = false
        }
    }

    private companion object {
        @Deprecated("")
        const val BEACON_CONTENT_URI_CREDENTIALS = "content://com.hitv.factorytest.sql/BBOX"

        @Deprecated("")
        const val BEACON_CREDENTIALS_COLUMN_USID = "usid"

        @Deprecated("")
        const val BEACON_CREDENTIALS_COLUMN_SECRET = "secret"
    }
}
