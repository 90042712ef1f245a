package com.brivofen.android.ottplayer.leanback.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Rect
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextClock
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.loader.content.Loader
import androidx.viewpager.widget.ViewPager
import com.zenvarel.otaupgrade.UpdateService
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.valnomex.loopingviewpager.scroller.ScrollerCycle
import com.brivofen.android.ottplayer.Application
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveViewModel
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.VerticalGridFragment
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryFragment
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories.SubcategoryFragment
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem
import com.brivofen.android.ottplayer.receiver.NetworkBroadcastReceiver
import com.brivofen.android.ottplayer.utils.TimeUtil
import java.util.Calendar
import java.util.TimeZone

class LauncherActivity : FragmentActivity() {

    private val shouldCheckForOtaUpdate: Boolean
    private val shouldKillYouTube: Boolean

    private val isM8S: Boolean

    private val isHP4406: Boolean

    private val queryThread = QueryCheck()

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast fails with ClassCastException if the bound service hands back any binder
            // other than UpdateService.uiBinder.
            serviceBinder = service as UpdateService.uiBinder
            serviceBinder?.startTask(101)
            // The binder is stored before the thread starts, so the first poll after the sleep
            // sees it. A Thread can be started once, and a second onServiceConnected on the same
            // instance would throw IllegalThreadStateException.
            queryThread.start()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    private var onPageSelectedIntent: Intent? = null
    private var autoScrollPageSelection: ViewPager.SimpleOnPageChangeListener? = null
    private var headerFocusedChild: View? = null
    private var serviceBinder: UpdateService.uiBinder? = null
    private val scrollerCycle =  ScrollerCycle()
    internal lateinit var autoScroller: AutoScroller
    private var carouselAdapter: AutoScrollCarouselAdapter? = null

    private val detailsVideoHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use. Playback starts as soon as a source is prepared because playWhenReady is
     * set here.
     */
    internal val player: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(this)
            .setTrackSelector(DefaultTrackSelector())
            .build()
            .apply { playWhenReady = true }
    }

    /**
     * Polls for OTA updates every 300000 ms (5 minutes) for as long as shouldCheckForOtaUpdate is
     * true. It sleeps before the first check because onServiceConnected has already run startTask.
     */
    private inner class QueryCheck : QueryThread(null) {
        override fun run() {
            while (shouldCheckForOtaUpdate) {
                Thread.sleep(300000L)
                // Does nothing while serviceBinder is null, so a loop that starts before the
                // binder is set skips that check without failing.
                serviceBinder?.startCheckForUpdates()
            }
        }
    }

    private fun onPageSelected(position: Int) {
        sendBroadcast(Intent(Constants.HEADER_FOCUS_CHANGE_ACTION).also {
            onPageSelectedIntent = it.putExtra("position", position)
        })
    }

    /**
     * A non-null epg shows details over the slider. Without one, page 0 also restores the
     * background, and other pages hide the slider.
     */
    internal fun showDetails(epg: EPG?) {
        when {
            epg != null -> {
                findViewById<ConstraintLayout>(R.id.details_container).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider).visibility = View.INVISIBLE
            }
            pagePosition == 0 -> {
                findViewById<ConstraintLayout>(R.id.details_container).visibility = View.GONE
                findViewById<ViewPager>(R.id.main_viewpager).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.background_view).visibility = View.VISIBLE
            }
            else -> {
                findViewById<ConstraintLayout>(R.id.details_container).visibility = View.GONE
                findViewById<ViewPager>(R.id.main_viewpager).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Starts the activity as a side effect and also returns the intent.
     */
    private fun openContextEpgScreen(epg: EPG, fromFavoritesChannel: Boolean): Intent {
        return Intent(applicationContext, EpgActivity::class.java).apply {
            putExtra(EpgActivity.EXTRA_EPG, epg)
            putExtra(LauncherParams.EXTRA_IS_FAVORITES_CHANNEL, fromFavoritesChannel)
            startActivity(this)
        }
    }

    /**
     * The branches are checked in order. When the TV box package is installed, the context screen
     * opens regardless of the EPG's time state. A future EPG with privileges does nothing.
     */
    private fun onEpgClicked(epg: EPG, isFromFavoriteChannel: Boolean) {
        when {
            PackageHelper.isTvBoxPackageInstalled(applicationContext) -> {
                openContextEpgScreen(epg, isFromFavoriteChannel)
            }
            epg.isCurrent -> {
                Toast.makeText(applicationContext, R.string.there_is_no_epg, Toast.LENGTH_SHORT).show()
            }
            epg.isArchive -> {
                val intent = Intent(applicationContext, VideoActivity::class.java).apply {
                    putParcelableArrayListExtra(
                            VideoActivity.EXTRA_CHANNELS,
                            viewModel.epgRows.value?.map { row -> row.channel } as ArrayList<ChannelItem>
                    )
                    putExtra(VideoActivity.EXTRA_CHANNEL_NUMBER, epg.channelId)
                    putExtra(VideoActivity.EXTRA_FROM_PORTAL_SERVICE, true)
                    putExtra(VideoActivity.EXTRA_EPG, epg)
                }
                startActivity(intent)
            }
            epg.isFuture -> {
                if (!viewModel.hasPrivileges(epg)) {
                    Toast.makeText(applicationContext, R.string.there_is_no_epg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun toggleReminder(vh: AbstractCardViewHolder, epg: EPG, now: Long) {
        when (vh.selectedItem) {
            is EPG -> viewModel.toggleReminder(vh, epg, now)
        }
    }

    private fun toggleReminderWithEventBus(epg: EPG, now: Long) {
        viewModel.toggleReminderWithEventBus(epg, now)
    }

    private val onFocusSearchListener: BrowseFrameLayout.OnFocusSearchListener =
            BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
                return@OnFocusSearchListener when {
                    // While the new-taxes notice is shown, every focus search returns null, so
                    // focus cannot leave the current view.
                    viewModel.hasShownNewTaxesNotice -> null
                    direction == View.FOCUS_UP -> {
                        showDetails(null)
                        // MAX_VALUE together with isDetailsShown selects the branch that hides the
                        // header and slider.
                        updateHeaderAndSliderVisibility(isDetailsShown = true, selectedPosition = Int.MAX_VALUE)
                        // Throws if header_container is missing from the layout.
                        findViewById<View>(R.id.header_container)!!
                    }
                    (focused?.id ?: 0) == R.id.sections_grid -> {
                        gridFragment?.verticalGridView
                    }
                    (focused?.id ?: 0) == R.id.main_tabs -> {
                        videoLibrarySubcategoriesFragment?.view
                    }
                    contentFragment?.id == R.id.apps -> {
                        findViewById<View>(R.id.fragment_container)
                    }
                    direction == View.FOCUS_DOWN -> {
                        findViewById<View>(R.id.fragment_container)
                    }
                    else -> {
                        when (focused?.id) {
                            R.id.category_list -> {
                                videoLibraryCategoriesFragment?.getVerticalGridView()
                            }
                            R.id.subcategories -> {
                            videoLibrarySubcategoriesFragment?.getVerticalGridView()}
                            R.id.apps -> {
                                appsFragment?.view
                            }
                            else -> null
                        }
                    }
                }
            }

    internal val onItemViewSelectedListener = ItemViewSelectedListener(this)
    private val onChildFocusListener: BrowseFrameLayout.OnChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {

        // Only the first downward focus request goes to the header. Later requests go to
        // fragment_container and always report success.
        var setInitialFocus = true
        override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
            return when (direction) {
                View.FOCUS_DOWN -> {
                    when {
                        setInitialFocus -> {
                            setInitialFocus = false
                            findViewById<ConstraintLayout>(R.id.header_container)
                                    ?.requestFocus(direction) ?: false
                        }
                        else -> {
                            findViewById<FrameLayout>(R.id.fragment_container)?.requestFocus()
                            true
                        }
                    }
                }
                else -> false
            }
        }

        override fun onRequestChildFocus(child: View, focused: View) {
            val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
            if (headerContainer.indexOfChild(focused) > -1) {
                // Every header child except the clock can take focus
                for (index in 0 until headerContainer.childCount) {
                    val v = headerContainer.getChildAt(index)
                    v.isFocusable = v != findViewById<TextClock>(R.id.tv_clock)
                }
            }
            // Any focus change stops details playback and resets the player.
            player.stop(true)

            val fragment = contentFragment
            val headerFocused = findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1
            // Focus moving to a different header child hides the details. Re-focusing the same
            // child keeps the previous state.
            val hideDetails = headerFocused && headerFocusedChild != focused
            var isDetailsShown = !hideDetails
            if (!hideDetails) {
                isDetailsShown = findViewById<FrameLayout>(R.id.fragment_container)?.hasFocus() ?: false
                        || fragment == videoLibrarySubcategoriesFragment
                        || fragment == epgGridFragment

            }
            if (!isDetailsShown) {
                showDetails(null)
            }
            // Re-read from the view, because showDetails(null) may have just changed
            // details_container.
            isDetailsShown = findViewById<ConstraintLayout>(R.id.details_container).visibility == View.VISIBLE

            // -2: a header child is focused, -1: a child of the main container is focused
            val selectedPosition = when {
                findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1 -> -2
                findViewById<ConstraintLayout>(R.id.main_container).indexOfChild(focused) > -1 -> -1
                fragment == null -> 0
                fragment is RowsSupportFragment -> {fragment.selectedPosition}
                else -> Int.MAX_VALUE
            }

            if (selectedPosition == -2) {
                // Broadcasts a page change only when the focused header child actually changes, so
                // repeated focus events on the same child send nothing.
                if (focused != headerFocusedChild) {
                    headerFocusedChild = focused
                    val headerFrameLayout = findViewById<ConstraintLayout>(R.id.header_container)
                    onPageSelected(headerFrameLayout.indexOfChild(focused))
                }
            }
            updateHeaderAndSliderVisibility(isDetailsShown, selectedPosition)
        }
    }

    private val onItemViewClickedListener: OnItemViewClickedListener = OnItemViewClickedListener { _, item, holder, row -> when (item) {
            is ChannelItem -> viewModel?.epgRows?.value?.firstOrNull { epgRow ->
                epgRow.channel == item
            }?.epg?.let { epg ->
                onEpgClicked(epg ?: item.currentEpg!!, item is FavoriteChannelItem)
            }
            is EPG -> {
                when {
                    // With the TV box package installed, clicks on an EPG item do nothing.
                    PackageHelper.isTvBoxPackageInstalled(applicationContext) -> {
                        true
                    }
                    row is EpgGridFragment.EpgRow -> {
                        onEpgClicked(item, row.channel is FavoriteChannelItem)
                    }
                }
            }
        }
    }

    private val onItemViewLongPressedListener: OnItemViewLongPressedListener = object : OnItemViewLongPressedListener {
        override fun onItemLongPressed(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ): Boolean = when (item) {
            is ChannelItem -> true.apply { item.currentEpg?.let { openContextEpgScreen(it, item is FavoriteChannelItem) } }
            is EPG -> true.apply {
                openContextEpgScreen(item, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
            }
            else -> false
        }
    }

    private val onItemViewKeyPressedListener: OnItemViewKeyPressedListener = object : OnItemViewKeyPressedListener {

        override fun onItemKeyPressed(keyCode: Int,
            itemViewHolder: Presenter.ViewHolder?, item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?, row: Row?
        ): Boolean = when (item) {
            is EPG -> handleEpgKeyPressed(keyCode, itemViewHolder, item, row)
            else -> false
        }

        private fun handleEpgKeyPressed(
            keyCode: Int,
            viewHolder: Presenter.ViewHolder?,
            epg: EPG, row: Row?
        ) = when (keyCode) {
            KeyEvent.KEYCODE_PROG_YELLOW -> {viewModel.updateEpgFavoriteState(epg); true}
            KeyEvent.KEYCODE_PROG_RED -> true.apply {
                // Red opens only EPGs that have already started by server time, yet the key is
                // consumed either way.
                if (epg.start <= ServerTimeHelper.getCurrentTimeInSecconds()) {
                    onEpgClicked(epg, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
                }
            }
            // Green in an EPG grid row goes through the event bus. Elsewhere it needs an
            // AbstractCardViewHolder, and otherwise the key is left unhandled.
            KeyEvent.KEYCODE_PROG_GREEN -> when (row) {
                is EpgGridFragment.EpgRow -> true.apply { toggleReminderWithEventBus(epg, ServerTimeHelper.getCurrentTimeInSecconds()) }
                else -> when (viewHolder) {
                    is AbstractCardViewHolder -> true.apply { toggleReminder(viewHolder, epg, ServerTimeHelper.getCurrentTimeInSecconds()) }
                    else -> false
                }
            }
            else -> false
        }
    }

    /**
     * The first matching branch wins. -2 is the header sentinel; anything above -2, including -1,
     * 0, row indexes and MAX_VALUE, counts as content. MAX_VALUE with details shown is checked
     * before the general content case.
     */
    private fun updateHeaderAndSliderVisibility(isDetailsShown: Boolean, selectedPosition: Int) {
        when {
            selectedPosition == Int.MAX_VALUE && isDetailsShown -> {
                // Landscape uses INVISIBLE to keep the layout space, while portrait uses GONE to
                // collapse it.
                findViewById<ConstraintLayout>(R.id.slider_list)?.visibility = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) View.INVISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.header_container)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.background_view)?.visibility = View.VISIBLE
            }
            selectedPosition > -2 && isDetailsShown -> {
                findViewById<ConstraintLayout>(R.id.slider_list)?.visibility = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) View.INVISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.header_container)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider)?.visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.background_view)?.visibility = View.VISIBLE
            }
            selectedPosition == -2 && isDetailsShown -> {
                findViewById<ConstraintLayout>(R.id.slider_list)?.visibility =  View.VISIBLE
                findViewById<ConstraintLayout>(R.id.header_container)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.background_view)?.visibility = View.GONE
            }
            selectedPosition == -2 && !isDetailsShown -> {
                findViewById<ConstraintLayout>(R.id.slider_list)?.visibility =  View.VISIBLE
                findViewById<ConstraintLayout>(R.id.header_container)?.visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.header_slider)?.visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.background_view)?.visibility = if (contentFragment == videoLibrarySubcategoriesFragment) View.GONE else View.VISIBLE
            }
            selectedPosition > -2 && !isDetailsShown -> {
                findViewById<ConstraintLayout>(R.id.slider_list)?.visibility = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) View.INVISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.header_container)?.visibility = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) View.INVISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.header_slider)?.visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.background_view)?.visibility = if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) View.VISIBLE else View.GONE
            }
        }
    }

    private var contentFragmentTag: String? = null
    /**
     * Only the tag is kept, so the getter always resolves the live fragment through the
     * FragmentManager. Setting a fragment with no tag leaves the getter returning null.
     */
    internal var contentFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(contentFragmentTag)
        private set(value) {
            contentFragmentTag = value?.tag
        }

    private val gridFragment: LauncherGridFragment?
        get() = supportFragmentManager.findFragmentByTag("LauncherFragmentTag") as? LauncherGridFragment

    private val videoLibraryFragment: VideoLibraryFragment?
        get() = supportFragmentManager.findFragmentByTag("VideoLibraryTag") as? VideoLibraryFragment

    private val videoLibraryCategoriesFragment: VideoLibraryFragment?
        get() = supportFragmentManager.findFragmentByTag("VideoLibraryCategoriesTag") as? VideoLibraryFragment

    internal val videoLibrarySubcategoriesFragment: SubcategoryFragment?
        get() = supportFragmentManager.findFragmentByTag("VideoLibrarySubcategoriesTag") as? SubcategoryFragment

    internal val epgGridFragment: com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment?
        get() = supportFragmentManager.findFragmentByTag("TAG_EPG_GRID") as? com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment

    private val appsFragment: VerticalGridFragment?
        get() = supportFragmentManager.findFragmentByTag("TAG_APPS") as? VerticalGridFragment

    private val networkReceiver: NetworkBroadcastReceiver =
        NetworkBroadcastReceiver { connectivityStatus -> viewModel.updateConnectivityStatus(connectivityStatus) }
    private var notificationLoaderManager: Loader<Cursor>? = null
    internal lateinit var viewModel: LauncherViewModel
    internal lateinit var archiveViewModel: ArchiveViewModel
    /**
     * Runs once: it unregisters itself on the first back stack change, then restores
     * contentFragmentTag from the remembered entry's name. If entry is null, the tag is cleared.
     */
    private val onPopBackStackListener = object : FragmentManager.OnBackStackChangedListener {
        var entry: FragmentManager.BackStackEntry? = null
        override fun onBackStackChanged() {
            supportFragmentManager.removeOnBackStackChangedListener(this)
            contentFragmentTag = entry?.name
        }
    }
    private var pagePosition = 0

    /**
     * Debounces the details preview. Every new source cancels the pending prepare and stops
     * playback, and only a source that stays set for 2000 ms is prepared.
     */
    private val detailsVideoRunnable = object : Runnable {
        var source: MediaSource? = null
            set(value) {
                // Passing null clears every callback and message queued on detailsVideoHandler,
                // not only this runnable.
                detailsVideoHandler.removeCallbacksAndMessages(null)
                player.stop()
                field = value
                // A null source stops the player and schedules nothing.
                value?.let { detailsVideoHandler.postDelayed(this, 2000) }
            }
        override fun run() {
            // Re-reads the current source at run time, so a value cleared in the meantime prepares
            // nothing.
            val source = source ?: return
            player.prepare(source)
        }
    }
    private var shouldUnbindOtaUpdateService = false

    companion object {
        const val PRICE_INDEXATION_KEY_SUFFIX = "_new_taxes_shown"
        /**
         * Calendar months are zero-based, so 1 here is February. Only the date fields are set, and
         * the time of day stays at the moment of creation.
         */
        val PRICE_INDEXATION_NOTICE_DATE_THRESHOLD = Calendar.getInstance(TimeZone.getTimeZone(TimeUtil.getCurrentTimeZone())).apply { set(2022, 1, 15) }
    }

    init {
        isM8S = (BaseApplication.getAppContext() as? Application)?.isM8S ?: false
        // The OTA polling loop reads this flag on every pass, so it is fixed at construction for
        // the activity's whole life.
        shouldCheckForOtaUpdate = isM8S
        shouldKillYouTube = isM8S
        // Both device flags fall back to false when the app context is not this package's
        // Application subclass.
        isHP4406 = (BaseApplication.getAppContext() as? Application)?.isHP4406 ?: false

        // Full HD screens that report another density are forced to 320 dpi
        @Suppress("DEPRECATION")
        val displayMetrics = DisplayMetrics()

        (BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)

        // Only an exact 1920x1080 real display size triggers the override, so a 3840x2160 panel or
        // a 1080x1920 portrait report keeps its own density. The resulting Configuration is
        // defaults plus densityDpi = 320.
        if (displayMetrics.widthPixels == 1920 && displayMetrics.heightPixels == 1080 && displayMetrics.densityDpi != 320) {
            val config = Configuration()
            with(config) {
                setToDefaults()
                val config2 = Configuration()
                with(config2) {
                    densityDpi = 320
                }
                updateFrom(config2)
            }

            // applyOverrideConfiguration only takes effect before the base context is in use,
            // which is why this runs in init rather than in onCreate.
            this.applyOverrideConfiguration(config)
        }
    }

}
