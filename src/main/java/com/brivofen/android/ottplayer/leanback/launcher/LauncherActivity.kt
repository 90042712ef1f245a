/*
 * Runs the launcher home screen: a header row of section entries, a looping carousel with a page
 * indicator, a details panel with a preview player, and one content fragment that is swapped
 * inside fragment_container. When a new header child gains focus, onPageSelected clears the back
 * stack and commits that section's screen, and each screen's lifecycle observer adjusts the
 * carousel, auto-scroll and layout while it is started. Clicks, long presses and colour keys lead
 * to play, reminder, favourite and context-menu actions, and playback passes through
 * LauncherViewModel restriction checks. Results from search, playback and the context menu
 * re-enter these paths, and an optional update service is polled on a background thread.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_END_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_START_KEY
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
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.PermissionChecker
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.dialog.InformationDialogFragment
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveCategoryUi
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.AppEntry
import com.brivofen.android.ottplayer.leanback.launcher.playback.VodActivity
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsActivity
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryUi
import com.brivofen.android.ottplayer.model.StaticEpgObject
import com.brivofen.android.ottplayer.utils.PreferenceStorage
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.EpgDetailsView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.lifecycle.Observer
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryPosterPresenter
import com.brivofen.android.ottplayer.menu.ContextMenuActivity
import com.brivofen.android.ottplayer.utils.network.NetworkConnectionUtil
import com.rd.PageIndicatorView
import java.util.LinkedHashMap
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.zenvarel.app.YouTubeUtils
import com.brivofen.android.ottplayer.backend.rest.model.EPGVODResponse
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryCategoryPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VodCategoryMapperUi
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.SparseArrayObjectAdapter
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.backend.rest.model.Subcategory
import com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters.CategoriesPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.LauncherListRowPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil
import android.app.PendingIntent
import androidx.leanback.widget.DiffCallback
import com.brivofen.android.ottplayer.LoadingActivity
import com.brivofen.android.ottplayer.model.FavoriteCategory
import com.brivofen.android.ottplayer.search.bbox.SearchActivity
import com.brivofen.android.ottplayer.search.bbox.TranslucentSearchActivity
import kotlin.jvm.internal.Ref
import android.app.Activity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity
import org.greenrobot.eventbus.EventBus
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.leanback.widget.ListRowPresenter
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.brivofen.android.ottplayer.dialog.StyledInformationDialogFragment
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.grid.ChannelRestriction
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.view.animation.Animation
import android.view.animation.Transformation
import com.zenvarel.otaupgrade.UpdateActivity
import com.brivofen.android.ottplayer.ota.SystemUpdateDialogFragment

private const val DEFAULT_AUTO_SCROLL_INTERVAL = 10 * 1000L

/**
 * SLIDER_POSITION and HEADER_POSITION equal the -1 and -2 codes that onRequestChildFocus computes
 * for focus in the main container and in the header.
 */
private const val SLIDER_POSITION = -1
private const val HEADER_POSITION = -2

private const val ALPHA_ANIMATION_DURATION_TIME = 300L
private const val DETAILS_VIDEO_INTERVAL = 2 * 1000L

/**
 * These four opacities match the alpha steps that updateHeaderAndSliderVisibility picks for
 * hidden, row one, row zero and header or main focus.
 */
private const val NO_OPACITY = 0f
private const val QUARTER_OPACITY = 0.25f
private const val HALF_OPACITY = 0.5f
private const val FULL_OPACITY = 1f

/**
 * Same value as the request code of the pending result built in playEpg and matched first in
 * onActivityResult.
 */
private const val REQUEST_CODE_MAIN_ACTIVITY = 10000
private const val TAG_LAUNCHER_FRAGMENT = "LauncherFragmentTag"
private const val TAG_VIDEO_LIBRARY = "VideoLibraryTag"
private const val TAG_VIDEO_LIBRARY_CATEGORIES = "VideoLibraryCategoriesTag"
private const val TAG_VIDEO_LIBRARY_SUBCATEGORIES = "VideoLibrarySubcategoriesTag"
private const val TAG_APPS = "TAG_APPS"
private const val TAG_EPG_GRID = "TAG_EPG_GRID"
private const val TAG_EPG_PAID_CONTENT = "EpgPaidContentTag"
private const val TAG_ARCHIVE_HOME = "TAG_ARCHIVE_HOME"
private const val TAG_ARCHIVE_CATEGORY = "TAG_ARCHIVE_CATEGORY"
private const val TAG_ARCHIVE_FAVORITE_CATEGORY = "TAG_ARCHIVE_FAVORITE_CATEGORY"
private const val TAG_DIALOG_LOADING_EPG_DATA = "TAG_DIALOG_LOADING_EPG_DATA"
private const val TAG_DUMMY = "TAG_DUMMY"

private const val TAG_LOCKED_CHANNEL_DIALOG = "TAG_LOCKED_CHANNEL_DIALOG"
private const val TAG_PAID_CHANNEL_DIALOG = "TAG_PAID_CHANNEL_DIALOG"
private const val NO_INTERNET_CONNECTION_DIALOG_TAG = "no_internet_connection_dialog_tag"

private const val ARCHIVE_HOME_FAVORITES_ROW_POSITION = 0
private const val ARCHIVE_HOME_CATEGORIES_ROW_POSITION = 1
private const val ARCHIVE_HOME_RECOMMENDED_ROW_POSITION = 2
private const val ARCHIVE_HOME_LAST_WATCHED_ROW_POSITION = 3

private const val PERMISSION_ACCESS_NOTIFICATIONS = "android.permission.ACCESS_NOTIFICATIONS"

private const val VERTICAL_GRID_CACHE_SIZE = 16
/**
 * Key under which an EPG is sent to the context menu and read back by extractEventInfoAndPlayEpg.
 */
const val EXTRA_EPG = "com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG"

/**
 * Together with NETWORK_ACTIVITY_PATH, this names the system network settings screen that
 * tryOpenNetworkSettings starts when it resolves.
 */
const val SETTINGS_PACKAGE = "com.android.tv.settings"
private const val NETWORK_ACTIVITY_PATH = "com.android.tv.settings.connectivity.NetworkActivity"

class LauncherActivity : FragmentActivity() {

    /**
     * Both flags are fixed in init from isM8S; they gate the update-service binding in onCreate
     * and the YouTubeUtils calls in onStart.
     */
    private val shouldCheckForOtaUpdate: Boolean
    private val shouldKillYouTube: Boolean

    /**
     * True only when Build reports the matching manufacturer and model; onKeyUp uses these two
     * flags to map device-specific remote keys.
     */
    private val isHP4406 = Build.MANUFACTURER == "Amlogic" && Build.MODEL == "HP4406"

    private val isM8S = Build.MANUFACTURER == "Amlogic" && Build.MODEL == "M8S"

    /**
     * Polls the bound update service on its own thread. It starts when the service connects and
     * again in onStart, and it stops in onDestroy or when polling finishes.
     */
    private val queryThread = QueryCheck()

    /**
     * On connection the binder is kept, task 101 is started and polling begins. Without a
     * connection serviceBinder stays null and startCheckForUpdateTask does nothing.
     */
    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            serviceBinder = service as UpdateService.uiBinder
            serviceBinder?.startTask(101)
            queryThread.start()
        }

        // Disconnection is ignored, so serviceBinder keeps the last binder.
        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Holds an "open_epg_grid" result that arrived while another section was current.
     * onPageSelected takes it once and hands it to showEpgGrid, so the chosen channel and times
     * apply.
     */
    private var onPageSelectedIntent: Intent? = null

    private lateinit var autoScrollPageSelection: ViewPager.SimpleOnPageChangeListener
    /**
     * Last header child that gained focus. onRequestChildFocus calls onPageSelected only when this
     * changes, so refocusing the same header entry does not rebuild its screen.
     */
    private var headerFocusedChild: View? = null
    private var serviceBinder: UpdateService.uiBinder? = null
    private val scrollerCycle =  ScrollerCycle()
    internal lateinit var autoScroller: AutoScroller
    private var carouselAdapter: AutoScrollCarouselAdapter? = null

    private val detailsVideoHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use and shared with EpgDetailsView. playWhenReady is true, so a source starts
     * as soon as detailsVideoRunnable prepares it.
     */
    internal val player: SimpleExoPlayer by lazy {
        SimpleExoPlayer.Builder(this)
            .setTrackSelector(DefaultTrackSelector())
            .build()
            .apply { playWhenReady = true }
    }

    /**
     * Only the tag is stored, and the fragment is looked up by it on each read, so the getter
     * follows instances the manager recreates.
     */
    private var contentFragmentTag: String? = null
    internal var contentFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(contentFragmentTag)
        private set(value) {
            contentFragmentTag = value?.tag
        }

    /**
     * Each of these getters looks up the fixed tag that commitFragment used for that screen and
     * yields null when no fragment has it or the fragment is of another type.
     */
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

    /**
     * Forwards every connectivity broadcast to the view model; it is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private val networkReceiver: NetworkBroadcastReceiver =
        NetworkBroadcastReceiver { connectivityStatus -> viewModel.updateConnectivityStatus(connectivityStatus) }

    /**
     * Set only in initNotifications, and only when the notifications permission is granted.
     */
    private lateinit var notificationLoaderManager: Loader<Cursor>

    internal lateinit var viewModel: LauncherViewModel
    internal lateinit var archiveViewModel: ArchiveViewModel
    /**
     * One-shot listener. popBackStack stores the popped entry here, and on the next back-stack
     * change the listener removes itself and restores contentFragmentTag to the entry's name.
     * commitFragment set that name to the tag of the screen that was current when the entry was
     * pushed.
     */
    private val onPopBackStackListener = object : FragmentManager.OnBackStackChangedListener {
        var entry: FragmentManager.BackStackEntry? = null
        override fun onBackStackChanged() {
            supportFragmentManager.removeOnBackStackChangedListener(this)
            contentFragmentTag = entry?.name
        }
    }
    /**
     * Index in header_container of the section last chosen by onPageSelected. onKeyUp and
     * onActivityResult compare header indices against it to tell whether a section is already
     * shown.
     */
    private var pagePosition = 0

    /**
     * Delays preview playback. Each new source cancels any pending start and stops the player, and
     * a non-null source is prepared only after it has stayed unchanged for 2000 ms. Example:
     * moving across three cards within one second prepares only the last card, two seconds after
     * the final move.
     */
    private val detailsVideoRunnable = object : Runnable {
        var source: MediaSource? = null
            set(value) {
                detailsVideoHandler.removeCallbacksAndMessages(null)
                player.stop()
                field = value
                value?.let { detailsVideoHandler.postDelayed(this, 2000) }
            }
        override fun run() {
            // Guards against a null source at run time; the setter already removes pending runs
            // when the source is cleared.
            val source = source ?: return
            player.prepare(source)
        }
    }
    private var shouldUnbindOtaUpdateService = false

    /**
     * Wraps focusSearch so the home frame can redirect directional moves between header, main
     * container and content.
     */
    private val onFocusSearchListener = BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
        focusSearch(focused, direction)
    }

    /**
     * Decides where directional focus goes inside the home frame. A move down from a header child
     * picks a target container by screen type, and a move up inside the header keeps focus. A move
     * up from a child of main_container goes to the header. Every other case returns null, which
     * leaves the normal focus search in charge.
     */
    private fun focusSearch(focused: View?, direction: Int): View? {
        val fragment = contentFragment
        return if (
            direction == View.FOCUS_DOWN &&
            (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1)
        ) {
            var aux = focused
            // With an information dialog as content, header focusability is left as it is and the
            // focused header child is returned, so the move goes nowhere.
            if (aux != null && fragment is InformationDialogFragment) {
                aux = null
            }
            if (aux != null) {
                // Only the header item we are leaving stays focusable
                val headerChildrenCount = (findViewById<ConstraintLayout>(R.id.header_container)).childCount
                for (i in 0 until headerChildrenCount) {
                    val child = (findViewById<ConstraintLayout>(R.id.header_container)).getChildAt(i)
                    child.isFocusable = child == aux
                }
            }

            // Subcategory and EPG grid screens make main_container invisible while started, so for
            // them and for the apps grid the move goes straight into fragment_container. Other
            // screens get main_container.
            return if (
                fragment is SubcategoryFragment ||
                fragment is com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment ||
                fragment is VerticalGridFragment
            ) {
                (findViewById<FrameLayout>(R.id.fragment_container))
            } else {
                if (fragment is InformationDialogFragment) {
                    focused
                } else {
                    (findViewById<ConstraintLayout>(R.id.main_container))
                }
            }
        } else if (
            direction == View.FOCUS_UP &&
            (findViewById<ConstraintLayout>(R.id.header_container).hasFocus())
        ) {
            // Returning the focused view keeps focus where it is.
            focused
        } else if (
            (direction == View.FOCUS_UP) &&
            (findViewById<ConstraintLayout>(R.id.main_container).indexOfChild(focused) > -1)
        ) {
            (findViewById<ConstraintLayout>(R.id.header_container))
        } else {
            null
        }
    }

    /**
     * One selection listener shared by every screen. The screen observers attach it on start and
     * most detach it on stop, and the EventBus and zoom-out paths call it directly.
     */
    internal val onItemViewSelectedListener: OnItemViewSelectedListener = LauncherItemSelectedListener(this)
    private val onChildFocusListener: BrowseFrameLayout.OnChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {

        // The first downward focus request into the home frame goes to the header. Every later one
        // goes to fragment_container and is reported as handled.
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

        // Runs on every focus change inside the home frame, in this order: it stops and resets the
        // preview, decides whether the details panel may stay, turns the focus into a position
        // code, switches sections when a new header child gains focus, and then sets header and
        // carousel visibility from that code.
        override fun onRequestChildFocus(child: View, focused: View) {
            val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
            if (headerContainer.indexOfChild(focused) > -1) {
                // Every header child except the clock can take focus
                for (index in 0 until headerContainer.childCount) {
                    val v = headerContainer.getChildAt(index)
                    v.isFocusable = v != findViewById<TextClock>(R.id.tv_clock)
                }
            }
            // Stops and resets the preview on every focus move, so no old preview keeps playing.
            player.stop(true)

            val fragment = contentFragment
            val headerFocused = findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1
            // Moving to a different header child always hides details. Otherwise they stay only
            // while the content has focus or a subcategory or EPG grid screen is current.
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
            // What is passed on below is the panel's actual visibility, not the estimate made
            // above.
            isDetailsShown = findViewById<ConstraintLayout>(R.id.details_container).visibility == View.VISIBLE

            // -2: a header child is focused, -1: a child of the main container is focused
            val selectedPosition = when {
                findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(focused) > -1 -> -2
                findViewById<ConstraintLayout>(R.id.main_container).indexOfChild(focused) > -1 -> -1
                fragment == null -> 0
                // Rows screens report their selected row, and any other screen reports
                // Int.MAX_VALUE, which updateHeaderAndSliderVisibility treats as fully hidden.
                // Example: row 1 selected with no details gives a carousel alpha of 0.25.
                fragment is RowsSupportFragment -> {fragment.selectedPosition}
                else -> Int.MAX_VALUE
            }

            if (selectedPosition == -2) {
                if (focused != headerFocusedChild) {
                    headerFocusedChild = focused
                    val headerFrameLayout = findViewById<ConstraintLayout>(R.id.header_container)
                    // The header index selects the section; onPageSelected compares it with the
                    // indices of the section views.
                    onPageSelected(headerFrameLayout.indexOfChild(focused))
                }
            }
            updateHeaderAndSliderVisibility(isDetailsShown, selectedPosition)
        }
    }

    /**
     * Routes clicks from every screen into onItemViewClicked.
     */
    private val onItemViewClickedListener: OnItemViewClickedListener = OnItemViewClickedListener { vh, item, rvh, row -> onItemViewClicked(vh, item, rvh, row) }

    /**
     * A long press opens the context menu for a channel's current programme or for a programme
     * card. A channel without a current programme still consumes the press, with no action.
     */
    private val onItemViewLongPressedListener: OnItemViewLongPressedListener = object : OnItemViewLongPressedListener {
        override fun onItemLongPressed(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ): Boolean = when (item) {
            is ChannelItem -> true.apply { item.currentEpg?.let { openContextEpgScreen(it, item is FavoriteChannelItem) } }
            is EPG -> true.apply {
                // The request is marked as coming from favourites only for EPG grid rows whose
                // channel is a favourite.
                openContextEpgScreen(item, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
            }
            else -> false
        }
    }

    /**
     * Handles colour keys on programme items; for any other item type the key is not consumed.
     */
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
            // Red plays only programmes that have already started, but it consumes the key either
            // way.
            KeyEvent.KEYCODE_PROG_RED -> true.apply {
                if (epg.start <= ServerTimeHelper.getCurrentTimeInSecconds()) {
                    onEpgClicked(epg, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
                }
            }
            // Green toggles a reminder. EPG grid rows announce the change over EventBus, card view
            // holders redraw themselves, and any other holder leaves the key unconsumed.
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

    companion object {
        /**
         * Equals the header-focus code from onRequestChildFocus; the header is shown only while
         * that code is current.
         */
        const val DEFAULT_CAROUSEL_POSITION = -2
        /**
         * Appended to the stored login username to build the per-user flag that records the notice
         * as shown.
         */
        const val PRICE_INDEXATION_KEY_SUFFIX = "_new_taxes_shown"

        /**
         * Built once when the class loads, in the default time zone and keeping the current time
         * of day. showNewTaxesDialog shows the notice only while local time is before it.
         */
        val PRICE_INDEXATION_NOTICE_DATE_THRESHOLD = Calendar.getInstance().apply {
            set(2023, 6, 1) // Months are 0-based
        }
    }

    /**
     * Runs in the constructor, before any resource access, which applyOverrideConfiguration
     * requires. It fixes the two device flags and may override the display density for the whole
     * activity.
     */
    init {
        shouldCheckForOtaUpdate = isM8S
        shouldKillYouTube = isM8S

        // Full HD screens that report another density are forced to 320 dpi
        @Suppress("DEPRECATION")
        val displayMetrics = DisplayMetrics()

        (BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(displayMetrics)

        // Example: a 1920×1080 panel at 240 dpi gets 320 dpi. The same panel already at 320 dpi,
        // or a panel of any other size, keeps its own configuration.
        if (displayMetrics.widthPixels == 1920 && displayMetrics.heightPixels == 1080 && displayMetrics.densityDpi != 320) {
            val config = Configuration()
            with(config) {
                setToDefaults()
                // config2 carries only densityDpi, so updateFrom changes nothing in the defaults
                // except the density.
                val config2 = Configuration()
                with(config2) {
                    densityDpi = 320
                }
                updateFrom(config2)
            }

            this.applyOverrideConfiguration(config)
        }
    }

    /**
     * Shows an unread-notification count from the system notifications provider. Without the
     * permission the indicator is hidden and no loader starts; otherwise each cursor result and
     * each reset goes to updateCursor.
     */
    private fun initNotifications() {
        if (PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_NOTIFICATIONS") != PermissionChecker.PERMISSION_GRANTED) {
            findViewById<ConstraintLayout>(R.id.notifications_indicator).visibility = View.GONE
            return
        }
        val NOTIF_CONTENT_PROVIDER_COUNT_URI = Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications/count")
        val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
            override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
                return CursorLoader(this@LauncherActivity, NOTIF_CONTENT_PROVIDER_COUNT_URI, null, null, null, null)
            }

            override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
                updateCursor(data)
            }

            override fun onLoaderReset(loader: Loader<Cursor>) {
                updateCursor(null)
            }
        }
        // Loader id 2 is the value of NOTIFS_COUNT_LOADER_ID in LauncherViewModel.
        notificationLoaderManager = LoaderManager.getInstance(this).initLoader(2, null, loaderCallbacks)
        notificationLoaderManager.startLoading()
    }

    /**
     * Dispatches a click by item type; types not listed do nothing.
     */
    private fun onItemViewClicked(viewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        when (item) {
            is AppEntry -> {
                item.startActivity(this)
            }
            is ChannelItem -> {
                // A channel with no current programme passes null, which onEpgClicked ignores.
                onEpgClicked(item.currentEpg, item is FavoriteChannelItem)
            }
            is EPGVOD -> {
                val intent = Intent(this, VodActivity::class.java)
                intent.putExtra("key-content-epg", item)
                startActivity(intent)
            }
            is EPG -> {
                // Server time in seconds, the same scale that EPG start and stop use.
                val timeNow = ServerTimeHelper.getCurrentTimeInSecconds()
                if (item.start!! > timeNow) {
                    // Future programme: toggle its reminder instead of playing it
                    if (viewHolder is AbstractCardViewHolder) {
                        this.toggleReminder(viewHolder, item, timeNow)
                    }
                } else {
                    onEpgClicked(item, row is EpgGridFragment.EpgRow && row.channel is FavoriteChannelItem)
                }
            }
            is VodCategoryUi -> {
                showVodCategoryFragment(item.vodCategory)
            }
            is ArchiveCategoryUi -> {
                showArchiveCategory(item.category)
            }
            is StaticEpgObject -> {
                // The static favourites card opens the grouped favourites screen.
                showFavoriteAssets()
            }
        }
    }

    /**
     * Setup order matters. The view models must exist before showScreen0, initObservers and the
     * receiver use them, and focus is requested last, after the listeners and the carousel are in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as BaseApplication).iptvExceptionHandler.setHandlerProperties(this, LauncherActivity::class.java)

        setContentView(R.layout.activity_launcher)

        findViewById<BrowseFrameLayout>(R.id.home_frame).setOnFocusSearchListener(onFocusSearchListener)
        findViewById<BrowseFrameLayout>(R.id.home_frame).setOnChildFocusListener(onChildFocusListener)
        val factory = LauncherViewModelFactory(application)
        viewModel = ViewModelProvider(this, factory).get(LauncherViewModel::class.java)
        archiveViewModel = ViewModelProvider(this, factory).get(ArchiveViewModel::class.java)

        // The launcher grid is the first content screen and is not put on the back stack.
        showScreen0()

        findViewById<EpgDetailsView>(R.id.epg_details_view).player = player


        // Only when shouldCheckForOtaUpdate is set. The update service component is enabled if
        // needed and then bound. Any exception is swallowed so the launcher still starts, and the
        // bind result decides whether onDestroy unbinds.
        if (shouldCheckForOtaUpdate) {
            val packageManager = this.packageManager
            val componentName = ComponentName(this, UpdateService::class.java)
            try {
                if (packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0)
                }
                val serviceIntent = Intent(this, UpdateService::class.java)
                shouldUnbindOtaUpdateService = bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
            }
        }

        initListeners()
        initObservers()
        initCarouselSlider()

        initNotifications()

        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        (findViewById<BrowseFrameLayout>(R.id.home_frame)).requestFocus()
    }


    /**
     * Handles relaunches of the running activity. The all-apps action focuses the apps entry, and
     * a home intent focuses the logo and scrolls the launcher grid back to its first row.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent == null) {
            return
        }

        when (intent.action) {
            Intent.ACTION_ALL_APPS -> {
                // focusSearch leaves only the header child being left focusable, so each entry is
                // made focusable again before requestFocus. Focusing it then triggers
                // onPageSelected through onRequestChildFocus.
                findViewById<AppCompatTextView>(R.id.tv_apps).isFocusable = true
                findViewById<AppCompatTextView>(R.id.tv_apps).requestFocus()
            }
            Intent.ACTION_MAIN -> {
                if (intent.categories?.contains(Intent.CATEGORY_HOME) == true) {
                    findViewById<ImageView>(R.id.tv_logo).isFocusable = true
                    findViewById<ImageView>(R.id.tv_logo).requestFocus()

                    val grid = contentFragment
                    if (grid is LauncherGridFragment) {
                        // Rebinds every row and selects the first one when the launcher grid is
                        // already showing.
                        grid.adapter.notifyItemRangeChanged(0, grid.adapter.size())
                        grid.selectedPosition = 0
                    }
                }
            }
            else -> {
                // we do not regard other actions
            }
        }
    }

    /**
     * Maps remote keys to launcher actions; the device-specific keys depend on isHP4406 and isM8S.
     * A branch that returns false leaves the key unhandled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if ((isHP4406 && keyCode == KeyEvent.KEYCODE_F10) ||
                (isM8S && keyCode == KeyEvent.KEYCODE_MENU)
        ) {
            // Jump to the archive page, resetting it if it is already shown
            if ((findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(findViewById<AppCompatTextView>(R.id.tv_archive))
                            == pagePosition)) {
                // If the archive home is already the content, it is rebound and scrolled to its
                // first row. Otherwise the back stack is cleared and the archive home is built
                // again.
                val fragment = contentFragment
                if ((fragment is RowsSupportFragment) &&
                        (fragment.tag == "TAG_ARCHIVE_HOME")
                ) {
                    fragment.adapter.notifyItemRangeChanged(0, fragment.adapter.size())
                    fragment.selectedPosition = 0
                } else {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    showArchiveHome()
                }
            }
            // Focusing the archive entry switches to its section through onRequestChildFocus when
            // it is not yet the current header child.
            findViewById<AppCompatTextView>(R.id.tv_archive).isFocusable = true
            findViewById<AppCompatTextView>(R.id.tv_archive).requestFocus()

            return true
        } else if (
                ((isHP4406 && keyCode == KeyEvent.KEYCODE_STEM_3) || (isM8S &&
                        (
                                keyCode == KeyEvent.KEYCODE_PROG_GREEN ||
                                        keyCode == KeyEvent.KEYCODE_GUIDE
                                )
                        ))
        ) {
            // The same focus-driven switch, here to the programme guide section.
            findViewById<AppCompatTextView>(R.id.tv_program).isFocusable = true
            findViewById<AppCompatTextView>(R.id.tv_program).requestFocus()
            return true
        } else if (isHP4406 && keyCode == KeyEvent.KEYCODE_F9) {
            // With no channels the key is left unhandled.
            if (ChannelController.getChannelList().isEmpty()) {
                return false
            }

            // Play the last watched channel, or the first one if none was saved
            tryNetworkDependantAction {
                val lastWatchedId = PreferenceStorage.lastChannelId
                val listOfChannelItems = ChannelController.getChannelsList()
                if (lastWatchedId.isNullOrEmpty()) {
                    val chId = listOfChannelItems.firstOrNull()?.id ?: return@tryNetworkDependantAction
                    // -1 is passed as the start time. The key is consumed even when the network
                    // check fails or no channel id exists.
                    playEpg(chId, -1L)
                } else {
                    playEpg(lastWatchedId, -1L)
                }
            }
            return true
        } else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (isHP4406 && keyCode == KeyEvent.KEYCODE_F7)) {
            startSearchActivity()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        } else if (keyCode == KeyEvent.KEYCODE_PROG_YELLOW) {
            // Toggles a channel's favourite state only while the content has focus and the focused
            // card is a channel. A rows screen without a focused card returns false. A focused
            // non-channel card, or a screen that is not a rows fragment, falls through to
            // super.onKeyUp.
            if (!findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
                return false
            }
            val f = contentFragment
            if (f is RowsSupportFragment) {
                val rowViewHolder = f.getRowViewHolder(f.selectedPosition)

                if ((rowViewHolder?.selectedItemViewHolder?.view?.hasFocus() == true)) {
                    val item = rowViewHolder.selectedItem
                    if (item is ChannelItem) {
                        viewModel.updateChannelFavoritesState(item)
                        return true
                    }
                } else {
                    return false
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_PROG_RED ||
                        keyCode == KeyEvent.KEYCODE_PROG_GREEN ||
                        keyCode == KeyEvent.KEYCODE_PROG_BLUE ||
                        keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            // These keys are consumed with a notice toast while a programme or channel card is
            // focused or the EPG grid is shown. On isM8S the green key never reaches this branch,
            // because an earlier branch takes it.
            if (!findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
                return false
            }

            var buttonDisabled = false

            val f = contentFragment
            if (f is RowsSupportFragment) {
                val rowViewHolder = f.getRowViewHolder(f.selectedPosition)

                if ((rowViewHolder?.selectedItemViewHolder?.view?.hasFocus() == true)) {
                    val item = rowViewHolder.selectedItem
                    if (item is EPG || item is ChannelItem) {
                        buttonDisabled = true
                    }
                } else {
                    return false
                }
            } else if (f is com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment) {
                buttonDisabled = true
            }
            if (buttonDisabled) {
                ToastUtil.showStyledToastMessage(this, "Бутонът е временно изключен")
                return true
            }
            return false
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * Reads the count from the "count" column of the first row; a null or empty cursor counts as
     * 0. The number updates the badge, is added to the stored unread total in the view model, and
     * hides the indicator when it is 0.
     */
    fun updateCursor(cursor: Cursor?) {
        val count = if (cursor?.moveToFirst() == true) {
            cursor.getInt(cursor.getColumnIndex("count"))
        } else {
            0
        }
        findViewById<AppCompatTextView>(R.id.notification_count).text = count.toString()
        viewModel.updateUnreadNotificationsCount(count)
        findViewById<ConstraintLayout>(R.id.notifications_indicator).visibility =
            if (count == 0) View.GONE else View.VISIBLE
    }

    /**
     * Resets the stored unread count before opening the system notifications panel.
     */
    private fun openNotifications() {
        viewModel.markAllNotificationAsRead()
        val intent = Intent("com.android.tv.action.OPEN_NOTIFICATIONS_PANEL")
        startActivity(intent)
    }

    /**
     * Replaces the content with the fragment under tag. With addToBackStack, an existing fragment
     * with that tag means the screen is already shown or stacked, so nothing happens. Otherwise
     * the entry is named after the current content tag, so a later pop can restore it. The commit
     * runs asynchronously, so until it executes the content getter may find no fragment under the
     * new tag.
     */
    private fun commitFragment(tag: String, fragment: Fragment, addToBackStack: Boolean = false) {
        if (addToBackStack) {
            val existingFragment = supportFragmentManager.findFragmentByTag(tag)
            if (existingFragment != null) {
                // Goal achieved. This fragment is already in the stack
                return
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(com.bulsat.android.bbox.R.id.fragment_container, fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(contentFragment?.tag)
        }
        transaction.commit()
        contentFragment = fragment
    }


    /**
     * Wires the carousel. AutoScroller pages every 10000 ms while the lifecycle allows it. Page
     * changes update the indicator and the adapter highlight, and a page change made while focused
     * turns auto-scroll off. Focus changes switch the indicator colour and auto-scroll and animate
     * the scale, and a click opens the current banner.
     */
    private fun initCarouselSlider() {
        autoScroller = AutoScroller(findViewById<LoopingViewPager>(R.id.carousel_view_pager), lifecycle, 10000)
        autoScroller.setScrollerCycle(scrollerCycle)

        autoScrollPageSelection = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (findViewById<LoopingViewPager>(R.id.carousel_view_pager).hasFocus()) {
                    scrollerCycle.onChangeAutoScroll(false)
                }
                updateCarouselItemPosition(position)
                carouselAdapter?.notifyItemsForSelectionChange(
                    position,
                    findViewById<LoopingViewPager>(R.id.carousel_view_pager).hasFocus()
                )

            }
        }
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).addOnPageChangeListener(autoScrollPageSelection)
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).setOnFocusChangeListener { view, hasFocus ->
            val color = if (hasFocus) {
                R.color.selected_item
            } else {
                R.color.launcher_carousel_selectedColor
            }
            findViewById<PageIndicatorView>(R.id.carousel_item_indicator).setSelectedColor(
                ContextCompat.getColor(view.context, color)
            )
            // Auto-scroll runs only while the carousel is unfocused.
            scrollerCycle.onChangeAutoScroll(!hasFocus)
            carouselAdapter?.notifyItemsForSelectionChange(
                findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem,
                hasFocus
            )
            animateSliderScale(hasFocus)
        }
        // Clicks act only on a CarouselBanner; onBannerItemSelected ignores other items.
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).setOnClickListener {
            val carouselItem =
                carouselAdapter?.getItemDataForPosition(findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem)
            if (carouselItem != null) {
                onBannerItemSelected(carouselItem)
            }
        }
    }

    /**
     * Widens the carousel by 10% over 200 ms when it gains focus and returns it to
     * main_container's width when it loses focus. Example: a 1600 px container animates from 1600
     * to 1760 px and back. The zoomed and normal start-margin dimensions swap roles, so the
     * selected item's offset moves back on zoom-out.
     */
    private fun animateSliderScale(hasFocus: Boolean) {
        val currentWidth = findViewById<ConstraintLayout>(R.id.main_container).width
        val newWidth = if (hasFocus) {
            (1.1f * currentWidth).toInt()
        } else {
            currentWidth
        }
        val currentHeight = findViewById<LoopingViewPager>(R.id.carousel_view_pager).height
        val sixScreenOffsetPx =
            (contentFragment as? RowsSupportFragment)?.verticalGridView?.windowAlignmentOffset ?: 0
        // offsetDiff is the pager height minus the rows window offset. ResizeAnimation sets the
        // rows alignment to the height minus this value, which keeps the original offset while
        // only the width changes. Example: height 500 and offset 300 give 200, and each frame
        // aligns at 500 − 200 = 300.
        val newHeightPx = currentHeight - sixScreenOffsetPx
        val stratResId: Int
        val endResId: Int
        if (hasFocus) {
            stratResId = R.dimen.item_carousel_launcher_video_details_margin_start
            endResId =
                R.dimen.item_carousel_launcher_video_details_margin_start_zoomed
        } else {
            stratResId =
                R.dimen.item_carousel_launcher_video_details_margin_start_zoomed
            endResId = R.dimen.item_carousel_launcher_video_details_margin_start
        }
        val animationWidthHeight = ResizeAnimation(
            findViewById<LoopingViewPager>(R.id.carousel_view_pager), newWidth,
            findViewById<LoopingViewPager>(R.id.carousel_view_pager).width,
            contentFragment, newHeightPx,
            resources.getDimensionPixelSize(stratResId),
            resources.getDimensionPixelSize(endResId),
            carouselAdapter,
            findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem
        )
        animationWidthHeight.duration = 200
        // When focus has left the carousel for the content, the listener reports the focused card
        // again after the animation ends.
        if (!hasFocus && findViewById<FrameLayout>(R.id.fragment_container).hasFocus()) {
            animationWidthHeight.setAnimationListener(
                CarouselZoomOutAnimationListener(contentFragment)
            )
        }
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).startAnimation(animationWidthHeight)
    }

    internal fun showPaidContentDialog() {
        val message = getString(R.string.access_locked_paid_epg_message)
        val extraMessage = getString(R.string.access_locked_paid_epg_more_info)
        InformationDialogFragment.newInstance(message, extraMessage, false)
            .show(supportFragmentManager, "EpgPaidContentTag")
    }

    /**
     * Connects view-model LiveData to the UI; every observer uses the activity as owner, so it
     * lives until the activity is destroyed.
     */
    private fun initObservers() {
        viewModel.getNetworkAvailabilityData().observe(this, Observer {
            val iconResId = NetworkConnectionUtil.getNetworkStateIcon(this, it)
            findViewById<ImageView>(R.id.iv_network).setImageResource(iconResId)
            // auth on service when network is changed to available
            if (it.isConnected && viewModel.isAuthenticated().value == false) {
                viewModel.authenticate()
            }
        })

        viewModel.carouselItems.observe(this, Observer {
            updateViewPagerAdapter(it)
            updatePagerIndicator(it)
        })

        // Opens playback whenever tryToPlayEpg posts a pair. The preview is stopped and reset
        // first, and a pair without a channel id does nothing.
        viewModel.getPlayChannelData().observe(this, Observer { pair ->
            val epg = pair?.first
            val isFromFavoriteChannel = pair?.second ?: false
            if (epg?.chan_id != null) {
                player.stop(true)
                playEpg(epg.chan_id!!, epg.start!!, isFromFavoriteChannel)
            }
        })

        // Starts the EPG database update whenever the view model reports that changes may be
        // fetched.
        viewModel.getCanGetEpgChanges().observe(this, Observer { canGetEpgChanges ->
            if (canGetEpgChanges) {
                viewModel.getEpgChanges()
            }
        })

        // Builds one row per subcategory of the open category. Only VOD items with a programme
        // still valid now are kept, subcategories left with none are skipped, and a LinkedHashMap
        // keeps the subcategory order. Example: 10 valid items give 11 cards with a view-all card
        // first, and 25 give 27 with view-all cards at both ends.
        viewModel.vodSubcategoriesMany.observe(this, Observer { categoryEpgsVodPair ->
            val category = categoryEpgsVodPair?.first ?: return@Observer
            val epgsVod = categoryEpgsVodPair.second
            val categoryViewAllObjectDrawable = getDrawable(R.drawable.bbox_vod_poster_view_all)

            val categoryObjectMap = LinkedHashMap<String, ArrayObjectAdapter>()
            val currDateTime = ServerTimeHelper.getCurrentTimeInSecconds()
            category.subcategories?.forEach { subcategory ->
                epgsVod?.epgsVod?.let {
                    it[subcategory.id.toString()]
                        ?.filter { epgVod -> epgVod?.epgs?.firstOrNull { epg -> epg != null && epg.valid >= currDateTime } != null }
                        ?.ifEmpty { return@forEach }
                }?.let { filteredEpgsVods ->
                    val videoAdapter = ArrayObjectAdapter(VideoLibraryPosterPresenter())
                    videoAdapter.setItems(filteredEpgsVods, null)
                    when (filteredEpgsVods.size) {
                        in 1..7 -> {
                            // up to 7 items -> add nothing
                        }
                        in 8..20 -> {
                            // 8 to 20 items -> one "view all" item at the start
                            videoAdapter.add(
                                0, Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                        }
                        else -> {
                            // more items -> "view all" items at the start and at the end
                            videoAdapter.add(
                                0, Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                            videoAdapter.add(
                                Pair(
                                    subcategory,
                                    categoryViewAllObjectDrawable
                                )
                            )
                        }
                    }
                    // Rows are keyed by minorCategory, so two subcategories with the same name
                    // share one entry and the later one wins.
                    categoryObjectMap[subcategory.minorCategory] = videoAdapter
                }
            }
            // Has an effect only while the category screen is added.
            videoLibraryCategoriesFragment?.setupAdapter(categoryObjectMap, true)
        })

        viewModel.getHasUnreadNotifications().observe(this, Observer { isUnread ->
            val icon = if (isUnread) {
                R.drawable.ic_notifications_unread
            } else {
                R.drawable.ic_notifications_read
            }
            findViewById<ImageView>(R.id.notification_background_icon)
                .setImageDrawable(ContextCompat.getDrawable(this, icon))
        })

        // VOD -- open the vod player for the item
        viewModel.getPlayVodItemData().observe(this, Observer {
            // A null asset from openVodItemWithId is ignored.
            it?.let {
                val intent = Intent(this, VodActivity::class.java)
                    .putExtra("key-content-epg", it)
                startActivity(intent)
            }
        })
    }

    // EPG
    private fun openContextEpgScreen(epg: EPG, fromFavoritesChannel: Boolean): Intent {
        // Opens the context menu with request code 459, whose result onActivityResult sends to
        // handleContextMenuAction.
        val intent = Intent(this, ContextMenuActivity::class.java).apply {
            putExtra("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG", epg)
            putExtra("fromFavoriteChannel", fromFavoritesChannel)
        }
        startActivityForResult(intent, 459)
        return intent
    }

    /**
     * Pushes a subcategory screen on the back stack. While it is started, the main container is
     * hidden and black and the fragment sits below the rows offset. On stop both are restored and
     * the details panel is cleared.
     */
    private fun showSubcategoryFragment(category: Int, subcategoryId: Int, categoryName: String) {
        val videoLibrarySubcategoryFragment: SubcategoryFragment = SubcategoryFragment.newInstance(category, subcategoryId, categoryName)
        videoLibrarySubcategoryFragment.onItemViewClickedListener = onItemViewClickedListener
        videoLibrarySubcategoryFragment.onItemViewSelectedListener = onItemViewSelectedListener
        videoLibrarySubcategoryFragment.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onStart(source: LifecycleOwner) {
                findViewById<ConstraintLayout>(R.id.main_container).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.main_container).setBackgroundColor(ContextCompat.getColor(this@LauncherActivity, R.color.black))
                val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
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

    /**
     * Caps the VOD list at the row maximum, puts a view-all card first, and adds another last when
     * the row exceeds the second-card threshold. Example with a maximum of 20 and a threshold of
     * 15: 25 items become 20, the first card makes 21, which passes 15, so a final card makes 22.
     * An empty or null list yields an empty adapter.
     */
    private fun createArrayObjectAdapterWithPostersFromEPG(response: EPGVODResponse<EPGVOD>, viewAllMostWatchedCategoryId: Int): ArrayObjectAdapter {
        val maxRowListItems =
            resources.getInteger(R.integer.bbox_vod_home_screen_poster_row_list_max_size)
        val epgList = response.epgsVod?.values?.toList()?.let { vodLists ->
            if (vodLists.size > maxRowListItems) vodLists.subList(0, maxRowListItems) else vodLists
        }
        val resultAdapter = ArrayObjectAdapter(VideoLibraryPosterPresenter())
        if (!epgList.isNullOrEmpty()) {
            resultAdapter.setItems(epgList, null)
            val viewAllData = Pair(viewAllMostWatchedCategoryId, getDrawable(R.drawable.bbox_vod_poster_view_all))
            resultAdapter.add(0, viewAllData)
            if (resultAdapter.size() > resources.getInteger(R.integer.bbox_vod_row_treshold_size_for_second_view_all_card)) {
                resultAdapter.add(viewAllData)
            }
        }
        return resultAdapter
    }

    /**
     * Sets carousel and indicator alpha from whether details show and where focus is. Details hide
     * them, and header or main focus shows them fully. Row 0 gives half, row 1 a quarter, and
     * deeper rows or other screens hide them. Auto-scroll runs only when alpha is above 0, and the
     * header stays visible only for the header-focus code.
     */
    private fun updateHeaderAndSliderVisibility(showDetails: Boolean, position: Int) {
        val newAlpha: Float
        if (showDetails) {
            newAlpha = 0f
        } else {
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

        autoScroller.changeAutoScroll(newAlpha > 0f)
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).animate()
            .alpha(newAlpha)
            .setDuration(300)
            .start()
        findViewById<PageIndicatorView>(R.id.carousel_item_indicator).animate()
            .alpha(newAlpha)
            .setDuration(300)
            .start()
        updateHeaderVisibility(position != DEFAULT_CAROUSEL_POSITION)
    }

    /**
     * Slides the header up by its own height and fades it out when hide is true, and restores it
     * otherwise. A ViewPropertyAnimator starts on its own without start().
     */
    private fun updateHeaderVisibility(hide: Boolean) {
        val headerHeight: Float = findViewById<ConstraintLayout>(R.id.header_container).height.toFloat()
        val finalHeaderYTranslation: Float = if (hide) -headerHeight else 0f
        val finalHeaderAlpha: Float = if (!hide) 1f else 0f
        findViewById<ConstraintLayout>(R.id.header_container).animate()
            .alpha(finalHeaderAlpha)
            .translationY(finalHeaderYTranslation)
            .setDuration(300)
    }

    /**
     * Creates the carousel adapter once and afterwards only swaps its items. An empty or null list
     * shows a single ErrorItem, or nothing when no adapter exists yet. The pager always returns to
     * page 0.
     */
    internal fun updateViewPagerAdapter(items: List<CarouselItem>?) {
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)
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
        viewPager.currentItem = 0
    }

    /**
     * The indicator shows only for two or more items; callers pass an empty list to hide it.
     */
    internal fun updatePagerIndicator(items: List<CarouselItem>?) {
        val itemsCount = items?.size ?: 0
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)
        val indicator = findViewById<PageIndicatorView>(R.id.carousel_item_indicator)
        indicator.setCount(itemsCount)
        indicator.visibility = if (itemsCount > 1) View.VISIBLE else View.GONE
        updateCarouselItemPosition(viewPager.currentItem)
    }

    private fun updateCarouselItemPosition(position: Int) {
        val indicator = findViewById<PageIndicatorView>(R.id.carousel_item_indicator)
        // The selection is updated only while the indicator is visible.
        if (indicator.visibility == View.VISIBLE) {
            indicator.clearSelection()
            indicator.setSelected(position)
        }
    }

    /**
     * The first non-null target wins, in this order: programme id, channel number, VOD asset id,
     * external link. A banner with none of them does nothing.
     */
    private fun onBannerItemSelected(carouselItem: CarouselItem) {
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

    /**
     * Matches the banner's number against the channelNumber of visible channels. No match, or no
     * current programme, ends in onEpgClicked ignoring null.
     */
    private fun playChannelFromBanner(channelPosition: Int) {
        val channel = ChannelController.getAllVisibleChannels().find { it.channelNumber == channelPosition }
        onEpgClicked(channel?.currentEpg)
    }

    /**
     * Needs network; the fetched programme is handled by PlayEpgFromBannerCallback.
     */
    private fun playEpgFromBanner(epgId: String) {
        tryNetworkDependantAction {
            viewModel.requestEpg(epgId, PlayEpgFromBannerCallback(this))
        }
    }

    /**
     * Opens the link only if some activity resolves it; otherwise it shows a short toast.
     */
    private fun tryToOpenLinkInBrowser(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(this, R.string.toast_message_cannot_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * May stop the YouTubeUtils targets, ignoring any error, then registers the activity with
     * MHApi and restarts update polling.
     */
    override fun onStart() {
        super.onStart()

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

    /**
     * Does nothing until the update service has connected. QueryThread.start clears the stop flag
     * and launches a new thread each time.
     */
    private fun startCheckForUpdateTask() {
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

    /**
     * MHApi is unregistered only when it has been initialised.
     */
    override fun onPause() {
        if (MHApi.isInitialized())
            MHApi.getInstance().unregisterActivity()
        super.onPause()
    }

    /**
     * Clearing the source stops the preview and cancels any pending start while the activity is
     * hidden.
     */
    override fun onStop() {
        detailsVideoRunnable.source = null
        super.onStop()
    }

    /**
     * Detaches the listeners, the receiver and polling, and unbinds the update service only when
     * the bind in onCreate succeeded.
     */
    override fun onDestroy() {
        findViewById<BrowseFrameLayout>(R.id.home_frame).onFocusSearchListener = null
        findViewById<BrowseFrameLayout>(R.id.home_frame).onChildFocusListener = null
        carouselAdapter = null
        findViewById<LoopingViewPager>(R.id.carousel_view_pager).removeOnPageChangeListener(autoScrollPageSelection)

        unregisterReceiver(networkReceiver)
        queryThread.stop()

        if (shouldUnbindOtaUpdateService) {
            unbindService(connection)
        }

        super.onDestroy()
    }

    /**
     * Search needs network; the settings and network icons open their screens directly.
     */
    private fun initListeners() {
        findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            tryNetworkDependantAction(OpenSearchAction(this@LauncherActivity))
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

    /**
     * Shows the VOD home. Observers bound to the fragment map the categories to a single row. On
     * every authentication value, including the current one delivered when observing starts, they
     * reload VOD data and the svod banners.
     */
    private fun showVodHome() {
        val videoLibraryFragment = VideoLibraryFragment()
        videoLibraryFragment.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onCreate(source: LifecycleOwner) {
                viewModel.vodCategoryResponse.observe(videoLibraryFragment) { vodCategories ->
                    if (vodCategories == null) return@observe
                    val categories = VodCategoryMapperUi().toVodCategoriesUi(vodCategories.data.values.toList())
                    val categoryListRowAdapter = ArrayObjectAdapter(VideoLibraryCategoryPresenter())
                    categoryListRowAdapter.setItems(categories, null)
                    videoLibraryFragment.setupAdapter(mapOf(resources.getString(R.string.bbox_vod_categories) to categoryListRowAdapter))
                }
                viewModel.isAuthenticated().observe(videoLibraryFragment) {
                    viewModel.loadVideoLibraryData()
                    viewModel.requestCarouselItems(documentType = "svod")
                }
            }

            override fun onDestroy(source: LifecycleOwner) {
            }
        })
        videoLibraryFragment.onItemViewClickedListener = OnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row -> onVodHomeItemClicked(this, itemViewHolder, item, rowViewHolder, row) }
        commitFragment("VideoLibraryTag", videoLibraryFragment, false)
    }

    /**
     * Only category cards react; they open the category screen.
     */
    private fun onVodHomeItemClicked(
        activity: LauncherActivity,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
    ) {
        when(item){
            is VodCategoryUi -> {
                // Other item types are ignored.
                showVodCategoryFragment(item.vodCategory)
            }
        }
    }

    /**
     * Builds a carousel item for each cached VOD category and remembers the one whose id matches.
     * It then starts loading the category's subcategory rows and pushes the screen. The observer
     * shows that item, and clicks go to onVodCategoryItemClicked.
     */
    private fun showVodCategoryFragment(category: Category) {
        val selectedIndex = Ref.ObjectRef<CarouselItem.VodCategoryItem>()
        val carouselItems = mutableListOf<CarouselItem.VodCategoryItem>()

        // With no cached response the carousel list stays empty and the Ref stays unset.
        viewModel.vodCategoryResponse.value?.data?.run {
            forEach {
                val categoryUi = it.value
                val item = CarouselItem.VodCategoryItem(categoryUi)
                carouselItems.add(item)

                if (category.id == it.value.id){
                    selectedIndex.element = item
                }
            }
        }

        viewModel.loadSubcategoriesMany(category)

        val videoLibraryFragment = VideoLibraryFragment()
        videoLibraryFragment.lifecycle.addObserver(
            VodCategoryLifecycleObserver(
                items = carouselItems,
                selectedItem = selectedIndex,
                activity = this,
                fragment = videoLibraryFragment
            )
        )

        videoLibraryFragment.setOnItemViewClickedListener { itemViewHolder, item, rowViewHolder, row ->
            onVodCategoryItemClicked(this, category, itemViewHolder, item, rowViewHolder, row)
        }

        commitFragment("VideoLibraryCategoriesTag", videoLibraryFragment, addToBackStack = true)
    }

    /**
     * A Pair is a view-all card whose first value is the subcategory; its screen opens with the
     * category id and the subcategory name. A VOD item opens the player.
     */
    private fun onVodCategoryItemClicked(
        activity: LauncherActivity,
        category: Category,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
    ) {
        when(item){
            is Pair<*, *> -> {
                val subcategory = item.first as? Subcategory
                if(subcategory != null){
                    showSubcategoryFragment(category.id, subcategory.id, subcategory.minorCategory)
                }

            }
            is EPGVOD -> {
                val vodContentIntent = Intent(this, VodActivity::class.java)
                vodContentIntent.putExtra("key-content-epg", item)
                startActivity(vodContentIntent)
            }
        }
    }

    // ── ARCHIVE home ────────────────────────────────────────────────────────────

    private fun showArchiveHome() {
        // Archive home keeps its rows in fixed slots of a SparseArrayObjectAdapter: 0 favourites,
        // 1 categories, 2 recent watched, 3 my shows. Rows therefore appear in that order whatever
        // order their data arrives in. The observers are bound to the fragment.
        val fragment = RowsSupportFragment()

        val listRowPresenter = LauncherListRowPresenter().apply {
            this.onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            this.onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener
        }
        val archiveRowsAdapter = SparseArrayObjectAdapter(listRowPresenter)

        // Favorites row, kept in the adapter only while it has items.
        val favoriteEpgAdapter = ArrayObjectAdapter(HomeCardPresenter())
        val favoriteRow = ListRow(
            HeaderItem(getString(R.string.bbox_archive_row_title_favorites)),
            favoriteEpgAdapter
        )
        val favoriteEpgDiffCallback = FavoriteEpgDiffCallback()

        fragment.adapter = archiveRowsAdapter
        fragment.setOnItemViewClickedListener(onItemViewClickedListener)

        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                fragment.setAlignment(
                    resources.getDimensionPixelSize(
                        R.dimen.launcher_rows_window_alignment_offset
                    )
                )

                fun observeFavoriteEpgs(list: List<*>?) {
                    val source = list.orEmpty()
                    // The item adapter is updated through the diff callback before the slot is
                    // filled or cleared, so a row added now already holds its cards.
                    val exists = archiveRowsAdapter.lookup(0) == favoriteRow

                    favoriteEpgAdapter.setItems(source, favoriteEpgDiffCallback)
                    when {
                        exists && source.isEmpty() -> archiveRowsAdapter.clear(0)
                        !exists && source.isNotEmpty() -> archiveRowsAdapter.set(0, favoriteRow)
                    }
                }

                archiveViewModel.favoriteEpgData.observe(fragment) { favoriteEpgs ->
                    observeFavoriteEpgs(favoriteEpgs)
                }

                // Empty or null category data leaves slot 1 as it was; the two rows below likewise
                // keep an earlier row when their list is empty.
                archiveViewModel.categories.observe(fragment) { categories ->
                    if (categories.isNullOrEmpty()) return@observe
                    val uiItems  = CategoriesUtil.toArchiveCategoryUi(categories)
                    val adapter  = ArrayObjectAdapter(CategoriesPresenter())
                    adapter.setItems(uiItems, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_categories)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    // The adapter is detached and reattached around each slot change, so the
                    // fragment binds the rows afresh.
                    fragment.adapter = null
                    archiveRowsAdapter.set(1, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                archiveViewModel.recentWatched.observe(fragment) { items ->
                    if (items.isEmpty()) return@observe
                    val adapter = ArrayObjectAdapter(HomeCardPresenter())
                    adapter.setItems(items, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_recommended)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    fragment.adapter = null
                    archiveRowsAdapter.set(2, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                archiveViewModel.myShows.observe(fragment) { items ->
                    if (items.isEmpty()) return@observe
                    val adapter = ArrayObjectAdapter(HomeCardPresenter())
                    adapter.setItems(items, null)
                    val title = resources.getString(R.string.bbox_archive_row_title_recent)
                    val listRow = ListRow(HeaderItem(title), adapter)
                    fragment.adapter = null
                    archiveRowsAdapter.set(3, listRow)
                    fragment.adapter = archiveRowsAdapter
                }

                viewModel.getArchiveCarouselItems().observe(fragment) { items ->
                    updateViewPagerAdapter(items)
                    updatePagerIndicator(items)
                }

                // Reload banners and archive rows whenever the authentication state is emitted
                viewModel.isAuthenticated().observe(fragment) {
                    viewModel.requestArchiveBanners()
                    archiveViewModel.getCategories()
                    archiveViewModel.getMyShows()
                    archiveViewModel.getRecentWatched()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                // Keeps 16 item views cached, the value of VERTICAL_GRID_CACHE_SIZE.
                fragment.verticalGridView.setItemViewCacheSize(16)
                fragment.onItemViewSelectedListener = onItemViewSelectedListener
            }

            // Reassigning the current value makes observers of the archive banners receive it
            // again.
            override fun onStop(owner: LifecycleOwner) {
                fragment.onItemViewSelectedListener = null
                // re-post the current carousel items
                viewModel.getArchiveCarouselItems().value = viewModel.getArchiveCarouselItems().value
            }
        })

        commitFragment("TAG_ARCHIVE_HOME", fragment, addToBackStack = false)
    }

    /**
     * Shows favourite programmes grouped by category, one row each. The carousel holds a single
     * favourites item, with no arrows or indicator.
     */
    private fun showFavoriteAssets() {
        val title = getString(R.string.bbox_archive_row_title_favorites)
        val favoriteCategory = FavoriteCategory(title).let {
            CarouselItem.ArchiveCategoryItem(it)
        }
        val carouselItems = listOf(favoriteCategory)
        val listRowPresenter = LauncherListRowPresenter().apply {
            onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener
        }
        val rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        val gridFragment = RowsSupportFragment().apply {
            adapter = rowsAdapter
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
        }
        val favoriteEpgDiffCallback = FavoriteEpgDiffCallback()
        val adapterCategoriesHolder = mutableMapOf<String, ArrayObjectAdapter>()
        val rowHolder = mutableMapOf<String, ListRow>()
        // Details are shown only for the first non-empty favorites update
        val isFirstEpgUpdate = Ref.BooleanRef().apply { element = true }
        gridFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                val resources = this@LauncherActivity.resources
                gridFragment.setAlignment(
                    resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset))
                // Removals run before additions, so rows of dropped categories go before new ones
                // are appended at the end.
                archiveViewModel.groupedFavoriteEpgsData.observe(owner) { epgMap ->
                    clearRemovedFavoriteCategories(
                        adapterCategoriesHolder,
                        rowHolder,
                        epgMap,
                        rowsAdapter,
                    )
                    updateFavoriteEpgs(
                        adapterCategoriesHolder,
                        rowHolder,
                        favoriteEpgDiffCallback,
                        epgMap,
                        rowsAdapter,
                    )
                    if (isFirstEpgUpdate.element && epgMap.isNotEmpty()) {
                        epgMap.entries.firstOrNull()?.value?.firstOrNull()?.let { epg ->
                            isFirstEpgUpdate.element = false
                            this@LauncherActivity.showDetails(epg)
                        }
                    }
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                gridFragment.verticalGridView.setItemViewCacheSize(16)
                autoScroller.setAutoScroll(false)
                this@LauncherActivity.updatePagerIndicator(emptyList())
                updateViewPagerAdapter(carouselItems)
                findViewById<ImageView>(R.id.right_row_arrow).visibility = View.GONE
                findViewById<ImageView>(R.id.left_row_arrow).visibility = View.GONE
                findViewById<LoopingViewPager>(R.id.carousel_view_pager)
                    .setCurrentItem(0)
                gridFragment.setOnItemViewSelectedListener(onItemViewSelectedListener)
            }

            override fun onStop(owner: LifecycleOwner) {
                gridFragment.setOnItemViewSelectedListener(null)
            }
        })
        commitFragment("TAG_ARCHIVE_FAVORITE_CATEGORY", gridFragment, true)
    }

    /**
     * Adds a row for each category not seen before, appended in map order, and updates every
     * category's cards through the diff callback. The two holder maps index the adapter and the
     * row by category name.
     */
    private fun updateFavoriteEpgs(
        adapterCategoriesHolder: MutableMap<String, ArrayObjectAdapter>,
        rowHolder: MutableMap<String, ListRow>,
        favoriteEpgDiffCallback: DiffCallback<EPG>,
        epgMap: Map<String, List<EPG>>,
        rowsAdapter: ArrayObjectAdapter,
    ) {
        epgMap.forEach { (category, epgs) ->
            var categoryAdapter = adapterCategoriesHolder[category]
            if (categoryAdapter == null) {
                categoryAdapter = ArrayObjectAdapter(HomeCardPresenter())
                adapterCategoriesHolder[category] = categoryAdapter
                val header = HeaderItem(category)
                val listRow = ListRow(header, categoryAdapter)
                rowHolder[category] = listRow
                rowsAdapter.add(listRow)
            }
            categoryAdapter.setItems(epgs, favoriteEpgDiffCallback)
        }
    }

    /**
     * Removes rows, adapters and holder entries for categories missing from the new map; nothing
     * changes when all of them are present.
     */
    private fun clearRemovedFavoriteCategories(
        adapterCategoriesHolder: MutableMap<String, ArrayObjectAdapter>,
        rowHolder: MutableMap<String, ListRow>,
        epgMap: Map<String, List<EPG>>,
        rowsAdapter: ArrayObjectAdapter,
    ) {
        val removedRowEntries = rowHolder.entries.filter { (category, _) ->
            epgMap.keys.contains(category).not()
        }
        if (removedRowEntries.isNotEmpty()) {
            rowHolder.entries.removeAll(removedRowEntries)
            removedRowEntries.forEach { (category, row) ->
                adapterCategoriesHolder.remove(category)
                rowsAdapter.remove(row)
            }
        }
    }

    /**
     * Works like the VOD category screen: one carousel item per cached archive category, the
     * matching item kept in a Ref, and an ArchiveCategoryObserver that fills rowsAdapter while the
     * pushed screen is started.
     */
    private fun showArchiveCategory(category: Category) {
        val archiveCategoryCarouselItem = Ref.ObjectRef<CarouselItem.ArchiveCategoryItem>()
        val carouselItems = mutableListOf<CarouselItem.ArchiveCategoryItem>()
        archiveViewModel.categories.value?.forEach {
            CarouselItem.ArchiveCategoryItem(it).also { carouselItem ->
                carouselItems.add(carouselItem)
                if (it.id == category.id)
                    archiveCategoryCarouselItem.element = carouselItem
            }
        }
        val listRowPresenter = LauncherListRowPresenter().apply {
            onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener
        }
        val rowsAdapter = ArrayObjectAdapter(listRowPresenter)
        val rowsSupportFragment = RowsSupportFragment().apply {
            adapter = rowsAdapter
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
        }
        rowsSupportFragment.lifecycle.addObserver(
            ArchiveCategoryObserver(
                carouselItems,
                archiveCategoryCarouselItem,
                rowsAdapter,
                this,
                rowsSupportFragment,
                category
            )
        )
        commitFragment("TAG_ARCHIVE_CATEGORY", rowsSupportFragment, true)
    }

    /**
     * Builds the launcher grid with the shared listeners and commits it without a back-stack
     * entry; Screen0LifecycleObserver drives it while it is started.
     */
    private fun showScreen0() {
        val presenter = LauncherGridFragment().apply {
            setOnItemViewClickedListener(this@LauncherActivity.onItemViewClickedListener)
            setOnItemViewLongPressedListener(this@LauncherActivity.onItemViewLongPressedListener)
            setOnItemViewKeyPressedListener(this@LauncherActivity.onItemViewKeyPressedListener)
        }
        presenter.lifecycle.addObserver(
            Screen0LifecycleObserver(
                presenter,
                this
            )
        )
        commitFragment("LauncherFragmentTag", presenter, false)
    }

    /**
     * Apps grid: auto-scroll is off while it is started, and the focus search listener of its grid
     * frame is removed.
     */
    private fun showAppsScreen() {
        val appsGridFragment = VerticalGridFragment().apply {
            showTitle(false)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    autoScroller.setAutoScroll(false)
                    // Clear the focus search listener of the grid frame
                    (view?.findViewById<View>(R.id.grid_frame) as? BrowseFrameLayout)?.setOnFocusSearchListener(
                        null
                    )
                }

                override fun onStop(owner: LifecycleOwner) {
                    autoScroller.setAutoScroll(true)
                }
            })
        }
        commitFragment("TAG_APPS", appsGridFragment, false)
    }

    /**
     * Opens search, translucent when asked, with an optional query as epgTitle. The pending result
     * with request code 456 lets the search screen return a programme to play. While EPG data is
     * updating, the intent goes through LoadingActivity.
     */
    internal fun startSearchActivity(
        isTranslucent: Boolean = false,
        searchQuery: String? = null,
    ) {
        val searchActivityClass = if (isTranslucent) {
            TranslucentSearchActivity::class.java
        } else {
            SearchActivity::class.java
        }
        val intent = Intent(this, searchActivityClass)
            .putExtra("result_search", true)
            .putExtra(
                "com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT",
                createPendingResult(456, Intent(), PendingIntent.FLAG_ONE_SHOT)
            )
        searchQuery?.let {
            intent.putExtra("epgTitle", it)
        }
        val shouldWaitForDataUpdate = viewModel.isUpdatingLocalEpgData().value == true
        val startingIntent = if (shouldWaitForDataUpdate) {
            Intent(this, LoadingActivity::class.java).apply {
                putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT", intent)
            }
        } else {
            intent
        }
        startActivity(startingIntent)
    }

    /**
     * The grid needs authentication. Before that, a placeholder fragment is committed whose
     * observer calls showEpgGrid again, without the intent, once authentication turns true.
     */
    private fun showEpgGrid(intent: Intent? = null) {
        if (viewModel.isAuthenticated().value != true) {
            val fragment = Fragment()
            viewModel.isAuthenticated().observe(fragment) { isAuthenticated ->
                if (isAuthenticated == true) {
                    this.showEpgGrid()
                }
            }

            this.commitFragment("TAG_DUMMY", fragment, false)
            return
        }

        val epgGridFragment = com.brivofen.android.ottplayer.epggrid.bbox.EpgGridFragment().apply {
            showDetailsEnabled = false

            // Starts at the intent's channel, or else at the first visible channel.
            currentChannelId = intent?.getStringExtra("selected_channel")
                ?: ChannelController.getAllVisibleChannels().firstOrNull()?.id

            // -1 marks an absent time and becomes null.
            currentEpgStartTime = intent?.getLongExtra(CURRENT_EPG_START_KEY, -1)?.takeIf { it != -1L }

            currentEpgEndTime = intent?.getLongExtra(CURRENT_EPG_END_KEY, -1)?.takeIf { it != -1L }

            this.onItemViewClickedListener = this@LauncherActivity.onItemViewClickedListener
            this.onItemViewLongPressedListener = this@LauncherActivity.onItemViewLongPressedListener
            this.onItemViewKeyPressedListener = this@LauncherActivity.onItemViewKeyPressedListener

            lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        // EventBus registration holds only while the grid is started, so
                        // onEpgGridItemSelected receives events only then.
                        EventBus.getDefault().register(this@LauncherActivity)

                        autoScroller.setAutoScroll(false)

                        this@LauncherActivity
                            .findViewById<ConstraintLayout>(R.id.main_container).visibility = View.INVISIBLE

                        // Set marginTop to rows layout in order to align it to the rows fragment.
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).let {
                            it.topMargin =
                                this@LauncherActivity.resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset)

                            view?.layoutParams = it
                        }
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        EventBus.getDefault().unregister(this@LauncherActivity)

                        autoScroller.setAutoScroll(true)

                        this@LauncherActivity
                            .findViewById<ConstraintLayout>(R.id.main_container).visibility = View.VISIBLE
                    }
                }
            )
        }

        // Here a null value counts as still updating, while playEpg and startSearchActivity wait
        // only on true. The loading dialog stays until the value is false and then swaps the grid
        // in, and it pauses auto-scroll while it is started.
        if (viewModel.isUpdatingLocalEpgData().value != false) {
            val title = this.getString(R.string.bbox_dialog_loading_epg_data_title)
            val message = this.getString(R.string.bbox_dialog_loading_epg_data_message)

            val dialog = InformationDialogFragment.newInstance(title, message).apply { isCancelable = false }

            dialog.lifecycle.addObserver(
                object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        autoScroller.setAutoScroll(false)
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        autoScroller.setAutoScroll(true)
                    }
                }
            )

            viewModel.isUpdatingLocalEpgData().observe(dialog) { isUpdating ->
                if (isUpdating == false) {
                    commitFragment("TAG_EPG_GRID", epgGridFragment, false)
                }
            }

            commitFragment("TAG_DIALOG_LOADING_EPG_DATA", dialog, false)
        } else {
            commitFragment("TAG_EPG_GRID", epgGridFragment, false)
        }
    }

    /**
     * Starts the system network settings only when that activity resolves; otherwise nothing
     * happens.
     */
    private fun tryOpenNetworkSettings(){
        with(Intent(Intent.ACTION_MAIN)) {
            setClassName("com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity")

            if (packageManager.resolveActivity(this, 0) != null) {
                startActivity(this)
            }
        }
    }

    /**
     * Without a connection, a no-network dialog is shown once under its tag and the action is
     * dropped.
     */
    private fun tryNetworkDependantAction(action: () -> Unit) {
        if (!NetworkConnectionUtil.hasNetworkConnection(this)) {
            if (supportFragmentManager.findFragmentByTag("no_internet_connection_dialog_tag") == null) {
                with(
                    InformationDialogFragment.newInstance(
                        getString(R.string.dialog_no_network_connection_info_title),
                        getString(R.string.dialog_no_network_connection_info_message)
                    )
                ) {
                    show(supportFragmentManager, "no_internet_connection_dialog_tag")
                }
            }
        } else {
            action()
        }
    }

    /**
     * The apps entry is visible only when this app is the default launcher.
     */
    private fun handleDefaultLauncher() {
        findViewById<AppCompatTextView>(R.id.tv_apps).visibility =
            if (viewModel.isDefaultLauncher()) View.VISIBLE else View.GONE
    }

    /**
     * Only RESULT_OK with data is handled: 10000 for playback, 458 for search, 456 for the search
     * pending result and 459 for the context menu.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                10000 -> {
                    data.getStringExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_ACTION")?.let { action ->
                        when (action) {
                            "open_epg_grid" -> {
                                // When the programme section is not current, the intent waits in
                                // onPageSelectedIntent and the focus request below switches
                                // sections. When it is current, the grid is rebuilt at once with
                                // the intent.
                                if (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(
                                        findViewById<AppCompatTextView>(R.id.tv_program)
                                    ) != pagePosition) {
                                    onPageSelectedIntent = data
                                } else {
                                    supportFragmentManager.popBackStack(
                                        null,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                                    )
                                    showEpgGrid(data)
                                }

                                findViewById<AppCompatTextView>(R.id.tv_program).apply {
                                    isFocusable = true
                                    requestFocus()
                                }
                            }
                            "open_categories" -> {
                                // Only when the archive section is current: archive home is reset
                                // to its first row if it is the content, or rebuilt after the back
                                // stack is cleared. Focusing tv_archive handles the other case.
                                if (findViewById<ConstraintLayout>(R.id.header_container).indexOfChild(
                                        findViewById<AppCompatTextView>(R.id.tv_archive)
                                    ) == pagePosition) {
                                    contentFragment.let { contentFragment ->
                                        val rows = if (contentFragment is RowsSupportFragment && contentFragment.tag == "TAG_ARCHIVE_HOME")
                                            contentFragment
                                        else
                                            null

                                        if (rows == null) {
                                            supportFragmentManager.popBackStack(
                                                null,
                                                FragmentManager.POP_BACK_STACK_INCLUSIVE
                                            )
                                            showArchiveHome()
                                        } else {
                                            with(rows.adapter) {
                                                notifyItemRangeChanged(0, size())
                                            }
                                            rows.selectedPosition = 0
                                        }
                                    }
                                }

                                findViewById<AppCompatTextView>(R.id.tv_archive).apply {
                                    isFocusable = true
                                    requestFocus()
                                }
                            }
                        }
                    }
                }
                458 -> {
                    handleResultFromSearchEvent(data)
                }
                456 -> {
                    extractEventInfoAndPlayEpg(data)
                }
                459 -> {
                    handleContextMenuAction(data)
                }
            }
        }
    }

    /**
     * A missing or empty action counts as play.
     */
    private fun handleResultFromSearchEvent(data: Intent) {
        (data.getStringExtra("action")).let {
            if(it.isNullOrEmpty() || it == "play") {
                extractEventInfoAndPlayEpg(data)
            }
        }
    }

    /**
     * Context-menu results either play the programme or open translucent search with its title;
     * other actions are ignored.
     */
    private fun handleContextMenuAction(data: Intent) {
        val action = data.getStringExtra("action") ?: return

        if (action == "play")
            extractEventInfoAndPlayEpg(data)
        else if (action == "search")
            startSearchActivity(true, data.getStringExtra("epgTitle"))
    }

    /**
     * Results without an EPG are ignored; the favourite flag defaults to false.
     */
    private fun extractEventInfoAndPlayEpg(data: Intent) {
        val extras = data.extras
        val epg = extras?.get("com.brivofen.android.ottplayer.intent.extra.EXTRA_EPG") as? EPG ?: return

        this.onEpgClicked(
            epg,
            data.getBooleanExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_FAVORITE_CHANNEL", false)
        )
    }

    /**
     * Opens channel playback with the channel id, start time, favourite flag and a one-shot
     * pending result for code 10000. While EPG data is updating, the intent goes through
     * LoadingActivity.
     */
    internal fun playEpg(chanId: String, epgStart: Long, isFromFavoriteChannel: Boolean = false) {
        val intent = Intent(this, ChannelsActivity::class.java)
            .putExtra("CHANNEL_ID_KEY", chanId)
            .putExtra("CHANNEL_POSITION_KEY", -1L)
            .putExtra("CHANNEL_EPG_START_KEY", epgStart)
            .putExtra("FAVORITE_CHANNEL_ID_KEY", isFromFavoriteChannel)
            .putExtra("com.brivofen.android.ottplayer.intent.extra.MAIN_ACTIVITY_RESULT_REQUESTED", true)
            .putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT", createPendingResult(10000, Intent(), PendingIntent.FLAG_ONE_SHOT))

        return startActivity(
            if (viewModel.isUpdatingLocalEpgData().value == true) {
                Intent(this, LoadingActivity::class.java)
                    .putExtra("com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT", intent)
            } else {
                intent
            }
        )
    }

    /**
     * Pops the top entry, and through onPopBackStackListener restores the content tag to the
     * entry's name, then clears the details panel. Example: opening a category from the VOD home
     * names the entry after the VOD home tag, so popping it reloads the svod banners.
     */
    private fun popBackStack() {
        if (supportFragmentManager.backStackEntryCount <= 0) return

        supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).also {
            onPopBackStackListener.entry = it

            supportFragmentManager.addOnBackStackChangedListener(onPopBackStackListener)

            supportFragmentManager.popBackStack()

            findViewById<EpgDetailsView>(R.id.epg_details_view).setEpg(null, this)

            when(it.name) {
                "LauncherFragmentTag" -> viewModel.requestCarouselItems("launcher")
                "VideoLibraryTag" -> viewModel.requestCarouselItems("svod")
            }
        }
    }

    /**
     * Back walks outward. From the header it moves to the logo and then leaves, unless this app is
     * the default launcher. From the main container it pops or returns to the header. In content
     * it first jumps to the row start, then to the first row, and then pops or returns to the
     * header.
     */
    override fun onBackPressed() {
        val isBackStackEmpty = supportFragmentManager.backStackEntryCount == 0
        val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
        val mainContainer = findViewById<ConstraintLayout>(R.id.main_container)
        val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container)
        val viewPager = findViewById<LoopingViewPager>(R.id.carousel_view_pager)

        if (headerContainer.hasFocus()) {
            if (!viewModel.isDefaultLauncher()) {
                if (!findViewById<ImageView>(R.id.tv_logo).hasFocus()) {
                    findViewById<ImageView>(R.id.tv_logo).requestFocus()
                } else {
                    super.onBackPressed()
                }
            }
        } else if (mainContainer.hasFocus()) {
            if (isBackStackEmpty) {
                headerContainer.requestFocus()
            } else {
                viewPager.clearFocus()
                popBackStack()
            }
        } else {
            val contentFragment = contentFragment ?: return
            if (fragmentContainer.hasFocus() && contentFragment is RowsSupportFragment) {
                val rowPosition = contentFragment.selectedPosition
                var row: ListRowPresenter.ViewHolder? = null
                if (rowPosition > -1) {
                    contentFragment.getRowViewHolder(rowPosition)?.let {
                        if (it is ListRowPresenter.ViewHolder) {
                            row = it
                        }
                    }
                }

                val selectedPosition = row?.selectedPosition ?: -1

                // Example: row 3 item 5 goes to row 3 item 0, a second back goes to row 0 item 0,
                // and a third pops the stack or focuses the header.
                if (rowPosition < 0 || (rowPosition == 0 && selectedPosition == 0)) {
                    if (isBackStackEmpty) {
                        headerContainer.requestFocus()
                    } else {
                        popBackStack()
                    }
                } else {
                    contentFragment.setSelectedPosition(
                        if (selectedPosition <= 0) 0 else rowPosition,
                        true,
                        ListRowPresenter.SelectItemViewHolderTask(0)
                    )
                }

            } else if (fragmentContainer.hasFocus()) {
                if (isBackStackEmpty) {
                    headerContainer.requestFocus()
                } else {
                    popBackStack()
                }
            }
        }
    }

    /**
     * Called when the user selects a side menu item.
     * Clears the back stack, shows the screen that belongs to the selected item
     * and empties the carousel view pager.
     */
    private fun onPageSelected(position: Int) {
        // The stored intent is taken and cleared at once, so it affects only this selection.
        val intent = onPageSelectedIntent
        onPageSelectedIntent = null

        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        this.pagePosition = position
        var hideBackground = true
        val headerContainer = findViewById<ConstraintLayout>(R.id.header_container)
        when (position) {
            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_program)) -> {
                showEpgGrid(intent)
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_archive)) -> {
                showArchiveHome()
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_video_library)) -> {
                showVodHome()
            }

            headerContainer.indexOfChild(findViewById<AppCompatTextView>(R.id.tv_apps)) -> {
                showAppsScreen()
            }

            else -> {
                // Choosing the launcher entry while its grid is already shown keeps both the
                // screen and the carousel.
                if (contentFragment != gridFragment) {
                    viewModel.requestCarouselItems("launcher")
                    showScreen0()
                } else {
                    hideBackground = false
                }
            }
        }

        // Other sections start with an empty carousel until their own observers fill it.
        if (hideBackground) {
            val empty = listOf<CarouselItem>()
            updateViewPagerAdapter(empty)
            updatePagerIndicator(empty)
        }
    }

    /**
     * Shows a programme in the details panel and queues its preview. Adult channels show nothing.
     * A preview needs an unrestricted channel: it uses the live stream when the programme has not
     * ended, and otherwise the stream for its start and stop. Every other case sets a null source,
     * which stops the preview.
     */
    internal fun showDetails(epg: EPG?) {
        val channel = if (epg != null) ChannelController.getChannelItemByID(epg.chan_id) else null
        val isAdult = channel?.isAdult ?: false
        findViewById<EpgDetailsView>(R.id.epg_details_view).setEpg(if (isAdult) null else epg, this)


        var source: MediaSource? = null
        if (epg != null && !isAdult && viewModel.checkChannelForRestrictions(epg) == ChannelRestriction.NoRestriction) {
            if (epg.stop > ServerTimeHelper.getCurrentTimeInSecconds()) {
                ChannelController.liveChannelForID(epg.chan_id, epg.start)
            } else {
                ChannelController.getVODForID(
                    epg.chan_id,
                    epg.start,
                    epg.stop
                )
            }.let { uri ->
                source = createMediaSource(Uri.parse(uri))
            }
        }

        detailsVideoRunnable.source = source
    }
    /**
     * Builds an HLS source whose HTTP requests carry a bearer token read from the current login
     * data at the time the source is built.
     */
    private fun createMediaSource(
        videoUri: Uri
    ): MediaSource {
        return HlsMediaSource.Factory(
            DefaultDataSourceFactory(
                this,
                null,
                DefaultHttpDataSourceFactory(Util.getUserAgent(this, "OttPlayer")).apply {
                    val accessToken = AuthenticationManager.getInstance().loginData.accessToken
                    defaultRequestProperties.set("Authorization", "Bearer $accessToken")
                }
            )
        ).createMediaSource(videoUri)
    }

    /**
     * Tries to play the given show/movie and shows a dialog if its channel is restricted.
     */
    private fun onEpgClicked(epg: EPG?, isFromFavoriteChannel: Boolean = false) {
        if (epg == null) return

        // On NoRestriction the view model has already posted the play request, which the observer
        // in initObservers turns into playback.
        when (val restricted = viewModel.tryToPlayEpg(epg, isFromFavoriteChannel)) {
            ChannelRestriction.NoRestriction -> {
            }

            ChannelRestriction.PaidChannel -> {
                showPaidDialogInformationDialog()
            }

            is ChannelRestriction.LockedChannel -> {
                showPinDialog(epg, restricted.channelItem, isFromFavoriteChannel)
            }
        }
    }

    /**
     * Shows a dialog for a paid channel
     */
    private fun showPaidDialogInformationDialog() {
        val title = getString(R.string.access_locked_paid_channel_message)
        val url = getString(R.string.access_locked_paid_channel_more_info)
        InformationDialogFragment.newInstance(title, url, false).show(
            supportFragmentManager,
            "TAG_PAID_CHANNEL_DIALOG"
        )
    }

    /**
     * Shows a dialog for a pin restricted channel
     */
    private fun showPinDialog(epg: EPG, channelItem: ChannelItem, isFromFavoriteChannel: Boolean = false) {
        // Asks for the channel PIN in a dialog that back cannot cancel. On success, channels
        // sharing the PIN are unlocked, rows of a rows screen are rebound, the play is retried and
        // the dialog closes. On failure this listener does nothing.
        val dialogFragment = ChannelPasswordDialogFragment.newInstance(channelItem)

        dialogFragment.isCancelable = false
        dialogFragment.setOnPasswordCheckListener { success ->
            if (success) {
                ChannelController.temporaryUnlockChannelsWithSamePin(channelItem.id)
                (contentFragment as? RowsSupportFragment)?.adapter?.let { adapter ->
                    adapter.notifyItemRangeChanged(0, adapter.size())
                }
                viewModel.tryToPlayEpg(epg, isFromFavoriteChannel)
                dialogFragment.dismiss()
            }
        }
        dialogFragment.show(supportFragmentManager, "TAG_LOCKED_CHANNEL_DIALOG")
    }

    /**
     * Forwards grid selections to the shared selection listener when the event carries focus or
     * the grid screen exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgGridItemSelected(event: EpgSelectedEvent) {
        if (event.hasFocus || epgGridFragment != null) {
            onItemViewSelectedListener.onItemSelected(null, event.epg, null, null)
        }
    }

    /**
     * Sets the flag and redraws the card with it.
     */
    private fun onReminderChanged(viewHolder: AbstractCardViewHolder, epg: EPG, hasReminder: Boolean) {
        epg.isHasReminder = hasReminder
        viewHolder.setItemProperties(epg, false)
    }

    /**
     * Reminders apply only to programmes that have not started; ReminderHelper reports the outcome
     * through the two callbacks.
     */
    private fun toggleReminder(vh: AbstractCardViewHolder, epg: EPG, now: Long) {
        if (epg.start <= now) return

        ReminderHelper.handleReminderClick(epg, this,
            onReminderAdded = {
                onReminderChanged(vh, epg, true)
            },
            onReminderRemoved = {
                onReminderChanged(vh, epg, false)
            }
        )
    }

    /**
     * Grid variant: the updated EPG itself is posted on EventBus instead of a card being redrawn.
     */
    private fun toggleReminderWithEventBus(epg: EPG, now: Long) {
        if (epg.start <= now) return

        ReminderHelper.handleReminderClick(epg, this,
            {
                epg.isHasReminder = true
                EventBus.getDefault().post(epg)
            },
            {
                epg.isHasReminder = false
                EventBus.getDefault().post(epg)
            }
        )
    }

    /**
     * Shows the notice once per login username, and only before the threshold. The listed strings
     * are coloured white inside the text, and the shown flag is saved right after the dialog is
     * shown.
     */
    private fun showNewTaxesDialog() {
        val sharedPrefs = SharedPreferencesHelper.getAppPrefs()
        val newTaxesShownKey =
            "${SecuredSharedPrefsHelper.getSecureString("loginUsername", null, application, sharedPrefs)}_new_taxes_shown"
        val isNoticeShown = sharedPrefs.getBoolean(
            newTaxesShownKey,
            false
        )
        val localTime = Calendar.getInstance(TimeZone.getTimeZone(TimeUtil.getCurrentTimeZone()))
        if (!isNoticeShown && localTime.before(PRICE_INDEXATION_NOTICE_DATE_THRESHOLD)) {
            val title = getString(R.string.price_indexation_notice_title)
            val text =
                getString(R.string.price_indexation_notice_text)
            val greeting =
                getString(R.string.price_indexation_notice_greetings)

            val spannable = SpannableString(text)

            val newsUrl = getString(R.string.price_indexation_notice_news_url)
            changeTextColor(spannable, applicationContext, newsUrl, R.color.white)

            val contactNumber =
                getString(R.string.price_indexation_notice_contact_number)
            changeTextColor(spannable, applicationContext, contactNumber, R.color.white)

            val newsButton =
                getString(R.string.price_indexation_notice_news)
            changeTextColor(spannable, applicationContext, newsButton, R.color.white)

            val bboxAppButton =
                getString(R.string.price_indexation_notice_bbox_app)
            changeTextColor(spannable, applicationContext, bboxAppButton, R.color.white)

            StyledInformationDialogFragment.newInstance(title, spannable, greeting)
                .show(supportFragmentManager, null)
            sharedPrefs.edit().putBoolean(
                newTaxesShownKey,
                true
            ).apply()
        }
    }

    /**
     * Colours the first occurrence of a word. A missing word gives a start of -1, so setSpan gets
     * an invalid range and throws, which the catch absorbs. Example: a missing 4-letter word gives
     * the range −1 to 3.
     */
    private fun changeTextColor(spannable: Spannable, context: Context, wordToChange: String, colorResourceId: Int): Spannable {
        val newsUrlStart = spannable.indexOf(wordToChange)
        val newsUrlEnd = newsUrlStart + wordToChange.length
        try {
            spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, colorResourceId)), newsUrlStart, newsUrlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } catch (e: Exception) {
            // The word may be missing from the text; leave it uncolored
        }
        return spannable
    }


    /**
     * This class represents a update check loop.
     */
    open class QueryThread : Runnable {
        /** Stop the Thread  */
        private var mStop: Boolean = false

        /**
         * Clears the stop flag and starts a new thread on this runnable each time.
         */
        fun start() {
            mStop = false
            Thread(this).start()
        }

        /**
         * Sleeps 500 ms and then calls loop, repeating until stop is set; a stop that arrives
         * during the sleep still lets one more loop run.
         */
        override fun run() {
            while (!mStop) {
                try {
                    Thread.sleep(500)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                loop()
            }
        }

        protected open fun loop() {}

        fun stop() {
            mStop = true
        }
    }

    /**
     * This class represents a update check for >>Check and download<< feature
     */
    private inner class QueryCheck : QueryThread() {
        /**
         * The else-if condition is true exactly when the status is 3.
         */
        override fun loop() {
            // Task 101: status 0 ends the polling, status 3 reports its error code
            val runningSt = serviceBinder?.getTaskRunnningStatus(101)
            if (runningSt != null && runningSt == 0) {
                stop()
            } else if (!(runningSt == null || runningSt != 3)) {
                val errorNum: Int = serviceBinder?.getTaskErrorCode(101) ?: 0
                measureError(errorNum)
            }
        }

        /**
         * Error 0 shows the update dialog on the main thread and stops polling, while other codes
         * keep polling. The task is reset in both cases.
         */
        private fun measureError(error: Int) {
            if (error == 0) {
                Handler(Looper.getMainLooper()).post {
                    val tag = SystemUpdateDialogFragment::class.java.name

                    val newFragment = SystemUpdateDialogFragment()
                    newFragment.isCancelable = false
                    // Confirming starts UpdateActivity with the download action and auto_action
                    // set.
                    newFragment.setOnConfirmBtnClickListener { v: View ->
                        val intent = Intent()
                        intent.action = "com.android.update.download"
                        intent.putExtra("auto_action", true)
                        intent.setClass(applicationContext, UpdateActivity::class.java)
                        startActivity(intent)
                    }

                    newFragment.show(supportFragmentManager, tag)
                }

                stop()
            }
            serviceBinder?.resetTask(101)
        }
    }

    /*    view          The view whose width is animated.
          targetWidth   The width that the view will have after the animation completes.
          gridContainer Rows fragment that is realigned to the view's height while animating.
          adapter       Carousel adapter notified of the selected item's changing offset.
    */
    class ResizeAnimation : Animation {
        internal var view: View
        private val startWidth: Int
        private val targetWidth: Int
        val gridContainer: Fragment?
        private val offsetYDiff: Int
        private val startOffsetY: Int
        private val stopOffsetY: Int
        private val adapter: AutoScrollCarouselAdapter?
        private val selectedItem: Int

        constructor(
            view: View, targetWidth: Int,
            startWidth: Int, gridContainer: Fragment?,
            offsetDiff: Int, offsetStart: Int, targetOffset: Int,
            adapter: AutoScrollCarouselAdapter?, selectedItem: Int
        ) : super() {

            this.view = view
            this.targetWidth = targetWidth
            this.startWidth = startWidth
            this.gridContainer = gridContainer
            this.offsetYDiff = offsetDiff
            this.startOffsetY = offsetStart
            this.stopOffsetY = targetOffset
            this.adapter = adapter
            this.selectedItem = selectedItem

        }

        /**
         * Interpolates the width and the item offset linearly and realigns the rows on each frame.
         * Example: from 1600 to 1760 px, time 0.5 gives 1680 px.
         */
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val newWidth = (startWidth + (targetWidth - startWidth) * interpolatedTime).toInt()
            view.getLayoutParams().width = newWidth
            view.requestLayout()
            if (gridContainer is RowsSupportFragment) {
                (gridContainer as RowsSupportFragment).setAlignment(view.height - offsetYDiff)
            }
            val newOffset = (startOffsetY + (stopOffsetY - startOffsetY) * interpolatedTime).toInt()
            adapter?.notifyItemForSizeChange(selectedItem, newOffset)
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    /**
     * Captures the selected item of a rows screen when built. At the start of the animation,
     * details count as shown for programmes and channels, and at the end the item is reported to
     * the selection listener again.
     */
    inner class CarouselZoomOutAnimationListener(curFragment: Fragment?) : Animation.AnimationListener {
        private val item: Any?

        init {
            var rowIdx = 0
            var selectedItem: Any? = null
            var curFrag: RowsSupportFragment? = null
            if (curFragment is RowsSupportFragment) {
                curFrag = curFragment
            }
            var rowVH: RowPresenter.ViewHolder? = null
            if (curFrag != null) {
                rowIdx = (curFragment as RowsSupportFragment).getSelectedPosition()
                rowVH = curFrag.getRowViewHolder(rowIdx)
                if (rowVH != null) {
                    selectedItem = rowVH.selectedItem
                }
            }
            item = selectedItem

        }

        override fun onAnimationEnd(animation: Animation?) {
            if (item != null) {
                onItemViewSelectedListener.onItemSelected(null, item, null, null)
            }
        }

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationStart(animation: Animation?) {
            val isShowDetails: Boolean
            if (item is EPG) {
                isShowDetails = true
            } else if (item is ChannelItem) {
                isShowDetails = true
            } else {
                isShowDetails = false
            }

            updateHeaderAndSliderVisibility(isShowDetails, 0)
        }

    }

}
