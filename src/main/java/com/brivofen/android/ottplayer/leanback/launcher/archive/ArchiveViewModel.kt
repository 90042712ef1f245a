/*
 * Supplies the data for an archive screen on a TV launcher, loading recently watched shows, the
 * user's shows and categories over MHApi callbacks into LiveData. Favorite EPGs from EPGController
 * are limited to visible channels, get a static banner item when more than three remain, and can
 * be grouped by category once categories are loaded. For a selected category, one request per
 * subcategory is sent, and each callback shares a counter and a CategoriesEpgHolder. Each response
 * publishes a single row through subcategoryRows, and the last request to finish, whether it
 * succeeded or failed, publishes the whole adapter through subcategories. The instance registers
 * on EventBus in init and unregisters in onCleared, and database-update events refresh the
 * favorites.
 */
package com.brivofen.android.ottplayer.leanback.launcher.archive

import android.app.Application
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.controller.EPGController
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.model.EpgStaticAction
import com.brivofen.android.ottplayer.model.StaticEpgObject
import com.brivofen.android.ottplayer.utils.TwoSourceMediatorData
import com.brivofen.android.ottplayer.utils.getDistinctList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call

/**
 * The Application is only used to refresh the favorite EPG list when database-update events
 * arrive.
 */
class ArchiveViewModel(private val appContext: Application): ViewModel() {

    private val _recentWatched = MutableLiveData<List<EPG?>>()
    private val _myShows = MutableLiveData<List<EPG?>>()
    private val _categories = MutableLiveData<List<Category>?>()
    private val _subcategories = MutableLiveData<ArrayObjectAdapter?>()
    private val _subcategoryRows = MutableLiveData<ListRow?>()
    /**
     * Pending subcategory calls, keyed by their own callback so each callback can remove its
     * entry; a new selection or clearSubCategories cancels whatever is still here.
     */
    private val subcategoryRequests = mutableMapOf<ResponseCallback, Call<EPGResponseNew>>()

    // This contains handcrafted list of favorite epgs including background-image static row
    val favoriteEpgData: LiveData<List<Any?>?> = Transformations.map(EPGController.getInstance().favoriteEpgData) { epgList ->
        val visibleChannelIds = ChannelController.getAllVisibleChannels().map { channel -> channel.id }
        // Favorites on channels that are no longer visible are dropped; a null source list stays
        // null because the whole chain falls back to epgList.
        epgList?.filter { epg -> visibleChannelIds.contains(epg.chan_id) }
            ?.toMutableList<Any?>()
            ?.also {mutableList ->
                if ((mutableList.size) > 3) {
                    // The banner goes in at index 0 only when more than three favorites remain,
                    // e.g. five visible favorites give six items while exactly three give no
                    // banner.
                    mutableList.add(
                        0,
                        StaticEpgObject(
                            R.drawable.bbox_archive_banner_background_favorites,
                            R.string.bbox_archive_row_title_favorites,
                            EpgStaticAction.Favorites
                        )
                    )
                }
            }
            ?: epgList
    }
        .getDistinctList { oldItem, newItem ->
            if (oldItem is EPG && newItem is EPG) {
                // Two EPGs count as different when channel, start, stop or reminder flag differ,
                // so toggling a reminder produces a change.
                oldItem.chan_id != newItem.chan_id
                        || oldItem.start != newItem.start
                        || oldItem.stop != newItem.stop
                        || oldItem.isHasReminder != newItem.isHasReminder
            } else {
                // Two static banner objects count as the same, while a mix of EPG and banner
                // counts as different.
                oldItem !is StaticEpgObject || newItem !is StaticEpgObject
            }
        }

    // Grouped by category favorites
    val groupedFavoriteEpgsData: LiveData<Map<String, List<EPG>>> by lazy {
        // Built lazily, so the mediator over categories and favorites is only created on first
        // access.
        TwoSourceMediatorData(_categories, favoriteEpgData) { categories: List<Category>?, favorites: List<Any?>? ->
            val epgs = favorites?.filterIsInstance<EPG>().orEmpty()
            // Only categories with at least one favorite whose major_category equals the category
            // name are kept, ordered by id; null categories give an empty map.
            val filteredCategories = categories
                ?.filter { category -> epgs.any { it.major_category == category.name } }
                ?.sortedBy { it.id }.orEmpty()

            // A linked map keeps the sorted category order; a favorite whose major_category
            // matches no kept category is silently left out.
            linkedMapOf<String, MutableList<EPG>>()
                .apply {
                    filteredCategories.forEach { category ->
                        put(category.name, mutableListOf())
                    }
                    epgs.forEach { epg ->
                        get(epg.major_category)?.add(epg)
                    }
                }
        }
    }

    val recentWatched: LiveData<List<EPG?>> = _recentWatched
    val myShows: LiveData<List<EPG?>> = _myShows
    val categories: LiveData<List<Category>?> = _categories
    val subcategories: LiveData<ArrayObjectAdapter?> = _subcategories
    val subcategoryRows: LiveData<ListRow?> = _subcategoryRows

    init {
        // Paired with the unregister in onCleared so the bus holds no reference after the
        // ViewModel is cleared.
        EventBus.getDefault().register(this)
    }

    /**
     * Starts the most-watched request and returns its callback; the result lands in recentWatched.
     */
    fun getRecentWatched(): ARestService.WrapperCallback<EPGResponseNew> {
        val wrapperCallback = object : ARestService.WrapperCallback<EPGResponseNew> {
            // The time is captured when the callback is created, so shows are judged against
            // request time, not response time.
            val now = ServerTimeHelper.getCurrentTimeInSecconds()

            override fun success(epgResponse: EPGResponseNew?) {
                val visibleChannelIds = ChannelController.getAllVisibleChannels().map { channel -> channel.id }
                // Keep only finished shows of visible, non live-only channels
                _recentWatched.value =
                    epgResponse?.epgs?.filterNotNull()?.filterNot {
                        // isCatchup holds the channel's isLiveOnly flag; an unknown channel counts
                        // as false here but is still removed by lostAccess.
                        val isCatchup = ChannelController.getChannelById(it.chan_id)?.isLiveOnly ?: false
                        val lostAccess = visibleChannelIds.contains(it.chan_id).not()

                        // A show ending exactly at now is dropped: with now 1000, stop 1000 is
                        // removed and stop 999 is kept if its channel is visible and not
                        // live-only.
                        isCatchup || it.stop >= now || lostAccess
                    } ?: emptyList()
            }

            // On failure the previous list is left unchanged.
            override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {

            }

        }
        MHApi.getInstance().getMostWatchedShows(wrapperCallback, true)

        return wrapperCallback
    }

    /**
     * Same filtering as getRecentWatched, but fed from the my-shows endpoint into myShows.
     */
    fun getMyShows(): ARestService.WrapperCallback<EPGResponseNew> {
        val wrapperCallback = object: ARestService.WrapperCallback<EPGResponseNew> {
            val now = ServerTimeHelper.getCurrentTimeInSecconds()

            // LiveData.setValue needs the main thread, so this callback must be delivered there.
            override fun success(epgResponse: EPGResponseNew?) {
                val visibleChannelIds = ChannelController.getAllVisibleChannels().map { channel -> channel.id }
                // Keep only finished shows of visible, non live-only channels
                _myShows.value =
                    epgResponse?.epgs?.filterNotNull()?.filterNot {
                        val isCatchup = ChannelController.getChannelById(it.chan_id)?.isLiveOnly ?: false
                        val lostAccess = visibleChannelIds.contains(it.chan_id).not()

                        isCatchup || it.stop >= now || lostAccess
                    } ?: emptyList()
            }

            override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {

            }

        }
        MHApi.getInstance().getMyShows(wrapperCallback)

        return wrapperCallback
    }

    fun getCategories(): ARestService.WrapperCallback<CategoryResponse> {
        val wrapperCallback: ARestService.WrapperCallback<CategoryResponse> = object : ARestService.WrapperCallback<CategoryResponse> {
            override fun success(categoryResponse: CategoryResponse?) {
                // The category map's values become the list; a null response or data publishes
                // null.
                _categories.value = categoryResponse?.data?.values?.toList()
            }

            override fun failure(call: Call<CategoryResponse>?, t: Throwable?) {
            }
        }
        MHApi.getInstance().getCategories(wrapperCallback)

        return wrapperCallback
    }

    /**
     * Earlier requests are cancelled first so a previous selection does not keep feeding the
     * shared state of this one.
     */
    fun getSubCategories(selectedCategory: Category) {
        subcategoryRequests.forEach { (_, call) -> call.cancel() }
        subcategoryRequests.clear()

        val categoryId = selectedCategory.id
        // One count per subcategory; every callback decrements it, and the one reaching zero
        // builds the full adapter.
        val rowCount = AtomicInteger(selectedCategory.subcategories?.size ?: 0)
        // Shared by all callbacks of this selection, collecting each subcategory's EPG list by id.
        val categoriesHelper = CategoriesEpgHolder(HashMap())
        // With no subcategories no callback would ever fire, so an empty adapter is published
        // right away.
        if (rowCount.get() == 0) {
            createRows(selectedCategory.subcategories, categoriesHelper)
        }

        for (subcategory: Subcategory in selectedCategory.subcategories.orEmpty()) {
            val responseCallback = ResponseCallback(
                subcategoryId = subcategory.id,
                subcategories = selectedCategory.subcategories,
                counter = rowCount,
                categoriesHelper = categoriesHelper,
                now = ServerTimeHelper.getCurrentTimeInSecconds(),
            )

            // Each call is stored under its callback so it can be cancelled or removed when it
            // completes.
            val call = MHApi.getInstance().getFilteredResults(
                categoryId.toString(),
                subcategory.id.toString(),
                responseCallback
            )

            subcategoryRequests[responseCallback] = call
        }
    }

    /**
     * Resets both outputs to null and cancels any pending subcategory requests.
     */
    fun clearSubCategories() {
        _subcategories.value = null
        _subcategoryRows.value = null
        subcategoryRequests.forEach { (_, call) -> call.cancel() }
        subcategoryRequests.clear()
    }

    /**
     * Builds the complete rows adapter from everything collected in categoriesHelper so far.
     */
    private fun createRows(currentSubcategories: List<Subcategory>?, categoriesHelper: CategoriesEpgHolder) {
        val rowsAdapter = ArrayObjectAdapter(LauncherListRowPresenter())

        if (currentSubcategories?.isEmpty() == true) {
            _subcategories.value = rowsAdapter
            return
        }

        // Row ids count only the subcategories that produced rows: with A empty, B and C filled, B
        // gets 0 and C gets 1.
        var rowCount: Long = 0
        currentSubcategories?.forEach {subcategory ->
            val categoryEpgList = categoriesHelper.getEpgList(subcategory.id)

            if (!categoryEpgList.isNullOrEmpty()) {
                val minorCategory = subcategory.minorCategory
                createRow(
                    header = minorCategory ?: "",
                    epgList = categoryEpgList,
                    id = rowCount++,
                    rowsAdapter = rowsAdapter
                )
            }
        }

        _subcategories.value = rowsAdapter
    }

    /**
     * Wraps one EPG list in a ListRow of HomeCardPresenter cards and appends it to the rows
     * adapter.
     */
    private fun createRow(header: String, epgList: List<EPG>, id: Long, rowsAdapter: ArrayObjectAdapter) {
        val headerItem = HeaderItem(header)
        val cardPresenter = HomeCardPresenter()
        val rowAdapter = ArrayObjectAdapter(cardPresenter)
        rowAdapter.addAll(0, epgList)
        val row = ListRow(headerItem, rowAdapter)
        row.id = id
        rowsAdapter.add(row)
    }

    /**
     * Publishes a single row as soon as its subcategory arrives; unlike createRows, the row id is
     * the subcategory id.
     */
    private fun createRow(subcategory: Subcategory, categoriesHelper: CategoriesEpgHolder) {
        val categoryEpgList = categoriesHelper.getEpgList(subcategory.id)

        // A subcategory with no remaining EPGs publishes nothing.
        if (!categoryEpgList.isNullOrEmpty()) {
            val headerItem = HeaderItem(subcategory.minorCategory ?: "")
            val rowAdapter = ArrayObjectAdapter(HomeCardPresenter())
            rowAdapter.addAll(0, categoryEpgList)
            val row = ListRow(headerItem, rowAdapter)
            row.id = subcategory.id.toLong()
            _subcategoryRows.value = row
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFinished(event: DbUpdateFinishedEvent) {
        // The sticky event is removed so it is not delivered again to later subscribers; success
        // and failure both refresh favorites.
        EventBus.getDefault().removeStickyEvent(event)
        EPGController.getInstance().updateFavoriteEpgList(appContext)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        EPGController.getInstance().updateFavoriteEpgList(appContext)
    }

    override fun onCleared() {
        EventBus.getDefault().unregister(this)
        super.onCleared()
    }

    /**
     * Inner so it can reach subcategoryRequests and the row builders; as a map key it is matched
     * by identity.
     */
    inner class ResponseCallback(
        private val subcategoryId: Int,
        private val subcategories: List<Subcategory>?,
        private val counter: AtomicInteger,
        private val categoriesHelper: CategoriesEpgHolder,
        val now: Long,
    ): ARestService.WrapperCallback<EPGResponseNew>  {
        override fun success(epgResponse: EPGResponseNew?) {
            // The request is done, so it no longer needs cancelling.
            subcategoryRequests.remove(this)

            epgResponse?.epgs?.let {
                categoriesHelper.put(
                    subcategoryId,
                    ChannelController.getVisibleAndUnlockedChannelsShows(it).apply {
                        // Drop live-only channels and shows that have not finished yet
                        removeAll { epg ->
                            val isCatchup = ChannelController.getChannelById(epg.chan_id)?.isLiveOnly ?: false
                            // Same rule as the other lists: live-only channels and shows not yet
                            // finished are removed.
                            isCatchup || epg.stop >= now
                        }
                    }
                )
                // Finds the subcategory this response belongs to, in order to build its single
                // row.
                val currentSubcategory = subcategories?.first { it.id == subcategoryId }

                currentSubcategory?.let {
                    createRow(it, categoriesHelper)
                }
            }

            // Failures also count down, so with three subcategories the counter goes 3, 2, 1, 0
            // and the third completion builds the adapter whatever the outcomes.
            if (counter.decrementAndGet() == 0) {
                createRows(subcategories, categoriesHelper)
            }
        }

        /**
         * Nothing is stored for this id, so the subcategory contributes no row.
         */
        override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
            subcategoryRequests.remove(this)

            if (counter.decrementAndGet() == 0) {
                createRows(subcategories, categoriesHelper)
            }
        }
    }
}
