package com.brivofen.android.ottplayer.leanback.launcher

import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.ViewPager
import com.zenvarel.app.YouTubeUtils
import com.zenvarel.otaupgrade.UpdateService
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsActivity
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryCategoryPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryFragment
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryPosterPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryMapperUi
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryFragment
import com.brivofen.android.ottplayer.receiver.NetworkBroadcastReceiver
import com.rd.PageIndicatorView
import java.util.Calendar

class LauncherActivity : FragmentActivity() {
    companion object {
        const val DEFAULT_CAROUSEL_POSITION = -2

        /**
         * Calendar months are 0-based, so 6 is July; the threshold is 1 July 2023, with the time
         * of day taken from when the class loads.
         */
        val PRICE_INDEXATION_NOTICE_DATE_THRESHOLD = Calendar.getInstance().apply {
            set(2023, 6, 1) // Months are 0-based
        }
    }

    internal lateinit var autoScroller: AutoScroller
    private var carouselAdapter: AutoScrollCarouselAdapter? = null
    private lateinit var autoScrollPageSelection: ViewPager.SimpleOnPageChangeListener

    private var serviceBinder: UpdateService.uiBinder? = null
    private var shouldUnbindOtaUpdateService: Boolean = false
    private val queryThread = QueryCheck()
    private val shouldKillYouTube = DISTRIBUTION_BOUYGUES.equals(DISTRIBUTION)
    private lateinit var connection : ServiceConnection
    private lateinit var networkReceiver: NetworkBroadcastReceiver
    private lateinit var detailsVideoRunnable: DetailsVideoRunnable

    internal lateinit var viewModel: LauncherViewModel
    private lateinit var onItemViewClickedListener: OnItemViewClickedListener

    internal lateinit var onItemViewSelectedListener: OnItemViewSelectedListener

    private fun showSubcategoryFragment(category: Int, subcategoryId: Int, categoryName: String) {
        val videoLibrarySubcategoryFragment: SubcategoryFragment = SubcategoryFragment.newInstance(category, subcategoryId, categoryName)
        videoLibrarySubcategoryFragment.onItemViewClickedListener = onItemViewClickedListener
        videoLibrarySubcategoryFragment.onItemViewSelectedListener = onItemViewSelectedListener
        // This observer ties the launcher's look to the subcategory fragment: while it is started
        // the main container is hidden, and on stop it is restored and the details are cleared.
        videoLibrarySubcategoryFragment.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onStart(source: LifecycleOwner) {
                findViewById<ConstraintLayout>(R.id.main_container).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.main_container).setBackgroundColor(ContextCompat.getColor(this@LauncherActivity, R.color.black))
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                // The top margin keeps the fragment aligned with the launcher rows' window offset.
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset)
                videoLibrarySubcategoryFragment.view?.layoutParams = lp
            }

            override fun onStop(source: LifecycleOwner) {
                findViewById<ConstraintLayout>(R.id.main_container).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.main_container).setBackgroundColor(ContextCompat.getColor(this@LauncherActivity, android.R.color.transparent))
                showDetails(null)
            }
        })
        commitFragment("VideoLibrarySubcategoriesTag", videoLibrarySubcategoryFragment, true)
    }

    private fun createArrayObjectAdapterWithPostersFromEPG(response: EPGVODResponse<EPGVOD>, viewAllMostWatchedCategoryId: Int): ArrayObjectAdapter {
        val maxRowListItems =
            resources.getInteger(R.integer.bbox_vod_home_screen_poster_row_list_max_size)
        // Only the first maxRowListItems entries are kept, in the map's value order; with a max of
        // 10 and 15 entries, 10 posters remain.
        val epgList = response.epgsVod?.values?.toList()?.let { vodLists ->
            if (vodLists.size > maxRowListItems) vodLists.subList(0, maxRowListItems) else vodLists
        }
        val resultAdapter = ArrayObjectAdapter(VideoLibraryPosterPresenter())
        // An empty or null EPG list yields an empty adapter, with no "view all" card at all.
        if (!epgList.isNullOrEmpty()) {
            resultAdapter.setItems(epgList, null)
            val viewAllData = Pair(viewAllMostWatchedCategoryId, getDrawable(R.drawable.bbox_vod_poster_view_all))
            // The "view all" card is inserted at index 0 after the posters are set, so it comes
            // before them and counts toward the size checked below.
            resultAdapter.add(0, viewAllData)
            // A second "view all" card is appended only for long rows; with 10 posters the size is
            // 11, which is compared against the threshold.
            if (resultAdapter.size() > resources.getInteger(R.integer.bbox_vod_row_treshold_size_for_second_view_all_card)) {
                resultAdapter.add(viewAllData)
            }
        }
        return resultAdapter
    }

    private fun updateHeaderAndSliderVisibility(showDetails: Boolean, position: Int) {
        val newAlpha: Float
        if (showDetails) {
            newAlpha = 0f
        } else {
            // The carousel position drives a fade: -2 or -1 fully shown, row 0 half, row 1 a
            // quarter, anything lower hidden.
            when (position) {
                in -2..-1 -> {
                    newAlpha = 1f
                }

                0 -> {
                    newAlpha = 0.5f
                }

                1 -> {
                    newAlpha = 0.25f
                }
                else -> {
                    newAlpha = 0f
                }
            }
        }

        // Auto-scrolling runs only while the carousel is at least partly visible, so it stops
        // exactly when the alpha reaches 0.
        autoScroller.changeAutoScroll(newAlpha > 0f)
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).animate()
            .alpha(newAlpha)
            .setDuration(300)
            .start()
        findViewById<PageIndicatorView>(R.id.carousel_item_indicator).animate()
            .alpha(newAlpha)
            .setDuration(300)
            .start()
        // The header is shown only at DEFAULT_CAROUSEL_POSITION (-2); at -1 the carousel stays
        // fully opaque but the header slides away.
        updateHeaderVisibility(position != DEFAULT_CAROUSEL_POSITION)
    }

    private fun updateHeaderVisibility(hide: Boolean) {
        val headerHeight: Float = findViewById<ConstraintLayout>(R.id.header_container).height.toFloat()
        // The header slides up by its own measured height, so it must already be laid out; a
        // height of 0 would hide it by alpha alone.
        val finalHeaderYTranslation: Float = if (hide) -headerHeight else 0f
        val finalHeaderAlpha: Float = if (!hide) 1f else 0f
        // No start() call follows; the animator starts on its own on the next frame.
        findViewById<ConstraintLayout>(R.id.header_container).animate()
            .alpha(finalHeaderAlpha)
            .translationY(finalHeaderYTranslation)
            .setDuration(300)
    }

    internal fun updateViewPagerAdapter(items: List<CarouselItem>?) {
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)
        // A null or empty list does not clear the carousel: an existing adapter shows a single
        // error item, and if no adapter exists yet nothing changes.
        if (!items.isNullOrEmpty()) {
            if (carouselAdapter == null) {
                carouselAdapter = AutoScrollCarouselAdapter(items)
                viewPager.adapter = carouselAdapter
            } else {
                carouselAdapter?.updateItems(items)
            }
        } else {
            carouselAdapter?.updateItems(listOf(CarouselItem.ErrorItem()))
        }
        // Any update resets the pager to the first page.
        viewPager.currentItem = 0
    }

    internal fun updatePagerIndicator(items: List<CarouselItem>?) {
        val itemsCount = items?.size ?: 0
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)
        val indicator = findViewById<PageIndicatorView>(R.id.carousel_item_indicator)
        indicator.setCount(itemsCount)
        // The indicator appears only with two or more items; with one item, none or null it is
        // gone, and position updates are then skipped.
        indicator.visibility = if (itemsCount > 1) View.VISIBLE else View.GONE
        updateCarouselItemPosition(viewPager.currentItem)
    }

    private fun updateCarouselItemPosition(position: Int) {
        val indicator = findViewById<PageIndicatorView>(R.id.carousel_item_indicator)
        if (indicator.visibility == View.VISIBLE) {
            indicator.clearSelection()
            indicator.setSelected(position)
        }
    }

    private fun onBannerItemSelected(carouselItem: CarouselItem) {
        // Only banners act on selection, and the first non-null target wins in this order: TV
        // show, channel, VOD asset, external link.
        if (carouselItem !is CarouselItem.CarouselBanner) return
        when {
            carouselItem.tvShowId != null -> playEpgFromBanner(carouselItem.tvShowId)
            carouselItem.channelPosition != null -> playChannelFromBanner(carouselItem.channelPosition)
            carouselItem.vodAssetId != null -> openVodAssetFromBanner(carouselItem.vodAssetId)
            carouselItem.externalLink != null -> tryToOpenLinkInBrowser(carouselItem.externalLink)
        }
    }

    private fun openVodAssetFromBanner(vodId: String) {
        viewModel.openVodItemWithId(vodId)
    }

    private fun playChannelFromBanner(channelPosition: Int) {
        // This looks up the channel number, not an index; if none matches, onEpgClicked gets null.
        val channel = ChannelController.getAllVisibleChannels().find { it.channelNumber == channelPosition }
        onEpgClicked(channel?.currentEpg)
    }

    private fun playEpgFromBanner(epgId: String) {
        tryNetworkDependantAction {
            viewModel.requestEpg(epgId, EpgRequestCallback(this))
        }
    }

    private fun tryToOpenLinkInBrowser(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Checking resolveActivity first avoids ActivityNotFoundException when no app can handle
        // the link, and shows a toast instead.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.toast_message_cannot_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()

        // Failures while killing YouTube are swallowed so that onStart always goes on to register
        // with MHApi.
        if (shouldKillYouTube) {
            try {
                YouTubeUtils.killYouTube(this)
                YouTubeUtils.killYouTubeKids(this)
            } catch (e: Throwable) {

            }
        }

        MHApi.getInstance().registerActivity(this)

        startCheckForUpdateTask()

    }

    private fun startCheckForUpdateTask() {
        // The update check runs only once the OTA service is bound; until then serviceBinder is
        // null and nothing starts.
        if (serviceBinder != null) {
            queryThread.start()
            serviceBinder?.startTask(101)
        }
    }

    override fun onResume() {
        super.onResume()
        handleDefaultLauncher()
        showNewTaxesDialog()
    }

    override fun onPause() {
        // Unregistering is guarded by isInitialized, so pausing before MHApi exists does not touch
        // getInstance().
        if (MHApi.isInitialized())
            MHApi.getInstance().unregisterActivity()
        super.onPause()
    }

    override fun onStop() {
        // Clearing the source stops a pending details video from using it after the activity is no
        // longer visible.
        detailsVideoRunnable.source = null
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<BrowseFrameLayout>(R.id.home_frame).onFocusSearchListener = null
        findViewById<BrowseFrameLayout>(R.id.home_frame).onChildFocusListener = null
        carouselAdapter = null
        // Listeners are detached before teardown so callbacks cannot reach a destroyed activity.
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).removeOnPageChangeListener(autoScrollPageSelection)

        unregisterReceiver(networkReceiver)
        queryThread.stop()

        // Unbinding happens only if binding succeeded, since unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (shouldUnbindOtaUpdateService) {
            unbindService(connection)
        }

        super.onDestroy()
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            tryNetworkDependantAction { SearchAction(this@LauncherActivity) }
        }

        findViewById<ConstraintLayout>(R.id.notifications_indicator).setOnClickListener {
            openNotifications()
        }

        findViewById<ImageView>(R.id.iv_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        findViewById<ImageView>(R.id.iv_network).setOnClickListener {
            tryOpenNetworkSettings()
        }
    }

    private fun showVodHome() {
        val videoLibraryFragment = VideoLibraryFragment()
        videoLibraryFragment.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onCreate(source: LifecycleOwner) {
                // These observers are scoped to the fragment, so they stop when the fragment is
                // destroyed.
                viewModel.vodCategoryResponse.observe(videoLibraryFragment) { vodCategories ->
                    if (vodCategories == null) return@observe
                    val categories = VodCategoryMapperUi().toVodCategoriesUi(vodCategories.data.values.toList())
                    val categoryListRowAdapter = ArrayObjectAdapter(VideoLibraryCategoryPresenter())
                    categoryListRowAdapter.setItems(categories, null)
                    videoLibraryFragment.setupAdapter(mapOf(resources.getString(R.string.bbox_vod_categories) to categoryListRowAdapter))
                }
                // Each authentication emission, whatever its value, reloads the library data and
                // the "svod" carousel.
                viewModel.isAuthenticated().observe(videoLibraryFragment) {
                    viewModel.loadVideoLibraryData()
                    viewModel.requestCarouselItems(carouselModuleContainer = "svod")
                }
            }

            override fun onDestroy(source: LifecycleOwner) {
            }
        })
        videoLibraryFragment.onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row -> showVodHomeItemClicked(this, itemViewHolder, item, rowViewHolder, row) }
        commitFragment("VideoLibraryTag", videoLibraryFragment, false)
    }

}
