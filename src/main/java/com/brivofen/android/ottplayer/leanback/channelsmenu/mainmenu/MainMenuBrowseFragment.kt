/*
 * Hosts the leanback main menu: a fixed column of icon headers, each mapped by
 * PageRowFragmentFactory to a page fragment created when that header is selected. The intent's
 * "channels_menu_state" extra picks the first selected header and whether headers start hidden,
 * and createRows stores each header's adapter index so openMenu can jump to it. A transition
 * listener caches the selected header while headers hide, restores it when they return, and
 * switches the title. Tinted menu icons are painted as the view's background, and while resumed an
 * EventBus subscription slides the branding logo.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_END_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.CURRENT_EPG_START_KEY
import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_VERSION_CODE
import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_ID_SETTINGS
import com.brivofen.android.ottplayer.leanback.channelsmenu.HEADER_ID_EPG_GRID
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.CustomBrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.DividerRow
import androidx.leanback.widget.FocusHighlightHelper
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.SectionRow
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.MutableLiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.EpgGridFragment
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment
import com.brivofen.android.ottplayer.leanback.categories.CategoryRowsFragment
import com.brivofen.android.ottplayer.leanback.categories.holder.CategoriesEpgHolder
import com.brivofen.android.ottplayer.leanback.channelsmenu.AbstractBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.AccountHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.CategoriesHeaderItem
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.ClickableIconHeaderPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.InvisibleDividerItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.TitleHeaderItemPresenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsRowFragment
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.ChannelsBottomReached
import com.brivofen.android.ottplayer.search.SearchFragment
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper

import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * These values match the literal states tested in onCreate, createRows and openMenu; -1 means no
 * requested state and selects the channels header.
 */
const val MENU_STATE_DEFAULT = -1
const val MENU_STATE_CHANNELS = 1
const val MENU_STATE_SEARCH = 2
const val MENU_STATE_RECORDED = 3
const val MENU_STATE_SETTINGS = 4
const val MENU_STATE_GRID = 5

class MainMenuBrowseFragment : CustomBrowseSupportFragment() {

    /**
     * Created by loadData and filled by createRows from onActivityCreated; every header index
     * below is a position in this adapter.
     */
    private var rowsAdapter: ArrayObjectAdapter? = null
    /**
     * Each header index is the adapter size just before that header is added. With the current
     * order they come out as search 1, channels 3, recorded 4, grid 5 and settings 6.
     */
    private var channelsPosition: Int = 0
    private var searchPosition: Int = 0
    private var recordedPosition: Int = 0
    private var settingsPosition: Int = 0
    /**
     * Requested state from the intent, or -1; the factory sets it back to -1 once the first
     * channels page has been told to hide its headers.
     */
    private var initialState: Int = -1
    private var gridPosition: Int = 0
    /**
     * True when the menu opened straight into a page other than the grid; back then finishes the
     * activity until the first headers transition starts and clears it.
     */
    private var disableHeadersTransitionOnBack: Boolean = false
    /**
     * Shared with the channel and archive pages; any value they post makes this fragment show its
     * headers again.
     */
    private val innerObserver = MutableLiveData<Unit>()
    /**
     * Receives an event at the start and at the stop of each headers transition, and is handed to
     * every AbstractBrowseFragment page.
     */
    private val headersTransitionObserver = MutableLiveData<HeadersTransitionEvent>()

    /**
     * Title of the current page, set by the factory; it is shown once headers hide and is the
     * prefix for page title changes.
     */
    internal var rowTitle: String = ""

    /**
     * Header index saved when headers start hiding, or set by openMenu and the initial selection;
     * -1 means nothing to restore when headers return.
     */
    private var selectedHeadersPositionCache = -1

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadData()

        val backgroundManager = BackgroundManager.getInstance(activity)
        //if we haven't already attached to the window then we need to attach
        if (!backgroundManager.isAttached && backgroundManager != null) {
            backgroundManager.attach(activity?.window
            )
        }

        // Every PageRow gets its page from the factory, which casts its header to
        // CategoriesHeaderItem.
        mainFragmentRegistry.registerFragment(PageRow::class.java, getFragmentFactory())

        setHeaderPresenterSelector(object : PresenterSelector() {

            // Rows that are neither SectionRow nor DividerRow are cast to Row, and
            // getHeaderPresenter then casts their header to CategoriesHeaderItem.
            override fun getPresenter(item: Any): Presenter {
                return when (item) {
                    is SectionRow -> TitleHeaderItemPresenter()
                    is DividerRow -> InvisibleDividerItemPresenter()
                    else -> getHeaderPresenter(item as Row)
                }
            }

        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // The logo layout is attached inside the browse root, which is where onBottomInChannels
        // later finds brandingLogo.
        LayoutInflater.from(activity).inflate(R.layout.logo_layout, view, true)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate and before onActivityCreated, so the headers state is
        // already set and createRows can read initialState. A missing extra or activity gives -1.
        initialState = activity?.intent?.getIntExtra("channels_menu_state", -1) ?: -1
        setHeadersState(if (initialState == -1) HEADERS_ENABLED else HEADERS_HIDDEN)
        // For example, state 1 hides headers and makes back finish the activity, while state 5
        // hides headers but leaves back to normal handling.
        disableHeadersTransitionOnBack = initialState != -1 && initialState != 5
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(resources.getDimension(R.dimen.main_menu_margin_start).toInt(), 0, 0, 0)

        setOnSearchClickedListener(null)

        // Observed with this fragment as owner, so values posted by pages only act while it is
        // started.
        innerObserver.observe(this, {
            startHeadersTransition(true)
        })

        setBrowseTransitionListener(object : BrowseSupportFragment.BrowseTransitionListener() {
            override fun onHeadersTransitionStop(withHeaders: Boolean) {
                super.onHeadersTransitionStop(withHeaders)
                headersTransitionObserver.value =
                    HeadersTransitionEvent(false, withHeaders)

                // Returning to headers reselects the cached header, whether it was saved on hiding
                // or set by openMenu.
                if (withHeaders) {
                    if (selectedHeadersPositionCache != -1)
                        setSelectedPosition(selectedHeadersPositionCache)
                } else {
                    title = rowTitle
                }
            }

            override fun onHeadersTransitionStart(withHeaders: Boolean) {
                super.onHeadersTransitionStart(withHeaders)
                headersTransitionObserver.value =
                    HeadersTransitionEvent(true, withHeaders)

                // Hiding headers caches the current header and fades the other icons; showing them
                // clears the title and uses the normal inactive tint.
                if (!withHeaders) {
                    selectedHeadersPositionCache = selectedPosition
                    setIconsBackground(false)
                } else {
                    title = ""
                    setIconsBackground(true)
                }

                // After any transition starts, back no longer finishes the activity directly.
                disableHeadersTransitionOnBack = false
            }
        })

        val browseFrameLayout = view.findViewById<View>(R.id.browse_frame)
        val browseFrame = if (browseFrameLayout is BrowseFrameLayout)
            browseFrameLayout
        else
            null
        if (browseFrame != null) {
            // The frame's own listener is wrapped, and every call is passed on to it except the
            // case below.
            val originalListener = browseFrame.onChildFocusListener
            browseFrame.onChildFocusListener = object : BrowseFrameLayout.OnChildFocusListener {
                override fun onRequestFocusInDescendants(
                    direction: Int,
                    previouslyFocusedRect: Rect?
                ): Boolean {
                    // With headers hidden and no page view yet, the request is reported as handled
                    // so focus is not moved into the frame. Otherwise the wrapped listener
                    // decides, giving false when there is none.
                    return if (headersState == BrowseSupportFragment.HEADERS_HIDDEN && (mainFragment == null || mainFragment.view == null)) {
                        true
                    } else {
                        val originalIntercepted = originalListener?.onRequestFocusInDescendants(
                            direction,
                            previouslyFocusedRect
                        ) ?: false
                        originalIntercepted
                    }
                }

                override fun onRequestChildFocus(child: View?, focused: View?) {
                    originalListener?.onRequestChildFocus(child, focused)
                }
            }
        }

    }

    override fun onInflateTitleView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The custom title layout is used only when both an inflater and a parent context exist.
        return if (parent?.context != null && inflater != null)
            inflater.inflate(R.layout.main_title_layout, parent, false)
        else
            super.onInflateTitleView(inflater, parent, savedInstanceState)
    }

    override fun showTitle(show: Boolean) {
        // An EpgGridFragment page never shows the title, a CategoryRowsFragment page always does,
        // and any other page follows show.
        super.showTitle(if (mainFragment is EpgGridFragment) if (show) false else show else if (mainFragment is CategoryRowsFragment) true else show)
    }

    /**
     * Maps a MENU_STATE value to its header index, and unknown values fall back to channels.
     * Returns true when that header is already selected; otherwise it selects and caches it and
     * returns false. For example, openMenu(5) while index 3 is selected selects 5 and returns
     * false.
     */
    fun openMenu(menuId: Int): Boolean {
        var position = when (menuId) {
            1 -> channelsPosition
            2 -> searchPosition
            3 -> recordedPosition
            4 -> settingsPosition
            5 -> gridPosition
            else -> channelsPosition
        }

        return if (selectedPosition == position) {
            true
        } else {
            selectedPosition = position
            selectedHeadersPositionCache = position
            false
        }
    }

    /**
     * Builds the view background from the main_menu_icons layers. Layer i is treated as the icon
     * of header i, tinted by state and inset to sit at that header's icon. ensureFocused is false
     * while headers are hiding, which fades the unselected icons.
     */
    private fun setIconsBackground(ensureFocused: Boolean) {
        val ctx = context ?: return

        val drawable =
            ContextCompat.getDrawable(ctx, R.drawable.main_menu_icons) as? LayerDrawable ?: return
        for (i in 0 until drawable.numberOfLayers) {
            // Below API 23 each bitmap layer is replaced by a copy scaled to the header icon size.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val bitmapDrawable = drawable.getDrawable(i)
                if (bitmapDrawable is BitmapDrawable) {
                    val width =
                        resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_width)
                    val height =
                        resources.getDimensionPixelSize(R.dimen.main_menu_header_icon_height)
                    val originalBitmap = bitmapDrawable.bitmap

                    val bitmap =
                        Bitmap.createScaledBitmap(originalBitmap, width, height, true)
                    val scaledDrawable = BitmapDrawable(resources, bitmap)
                    scaledDrawable.gravity = bitmapDrawable.gravity
                    drawable.setDrawableByLayerId(drawable.getId(i), scaledDrawable)
                }
            }

            // The selected header's icon takes the app colour; the others fade while headers hide
            // and are inactive otherwise.
            val menuIconColor = when {
                i == selectedPosition -> ContextCompat.getColor(ctx, R.color.main_app_color)
                !ensureFocused -> ContextCompat.getColor(ctx, R.color.menu_icon_fade_out)
                else -> ContextCompat.getColor(ctx, R.color.menu_icon_inactive)
            }
            drawable.getDrawable(i)?.setTint(menuIconColor)

            // The loop stops at the first layer index not below the header count, after tinting
            // it. If the grid has no adapter yet, the count is 0 and only layer 0 is tinted.
            if (i >= (headersSupportFragment?.verticalGridView?.adapter?.itemCount ?: 0)) break
            val view = headersSupportFragment?.verticalGridView?.getChildAt(i)

            val iconOffset = resources.getDimension(R.dimen.main_menu_icon_offset).toInt()
            if (view != null) {
                val icon = view.findViewById<View>(com.bulsat.android.bbox.R.id.headerIcon)
                // The layer is placed at the header child's x less main_menu_icon_offset and at
                // the child's y plus the icon's y inside it. Without a child at that index, the
                // layer keeps its existing inset.
                drawable.setLayerInset(
                    i,
                    view.x.toInt() - iconOffset,
                    (view.y + (icon?.y ?: 0f)).toInt(),
                    0,
                    0
                )
            }
        }

        val back =
            ctx.getDrawable(R.drawable.main_menu_background) as? LayerDrawable
        // The icons drawable goes into the icons layer of main_menu_background; if that resource
        // is not a LayerDrawable, the background is cleared.
        back?.setDrawableByLayerId(R.id.icons, drawable)
        this@MainMenuBrowseFragment.view?.background = back
    }

    private fun getFragmentFactory(): PageRowFragmentFactory {
        return PageRowFragmentFactory()
    }

    private fun loadData() {
        rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        createRows()
        adapter = rowsAdapter
    }

    /**
     * Adds the headers in display order: account, search, most watched, channels, archive, grid,
     * settings, then a version title row. Each index is read before its row is added, and
     * setInitiallySelectedHeader is called at that same moment so it selects the row about to be
     * added.
     */
    private fun createRows() {
        // Falls back to the literal "username" when there is no context or the lookup gives
        // nothing.
        var username =
            context?.let {
                SecuredSharedPrefsHelper.getSecureString(
                    "loginUsername",
                    "username",
                    it,
                    SharedPreferencesHelper.getAppPrefs()
                )
            } ?: "username"

        var headerMarginStart : Int = context?.resources?.getDimension(R.dimen.activity_vertical_margin)?.toInt() ?: 0
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    6,
                    username,
                    "6",
                    headerMarginStart
                )
            )
        )
        var offset = context?.resources?.getDimension(R.dimen.headers_center_item_margin)?.toInt() ?: 0
        searchPosition = (rowsAdapter?.size() ?: 0)
        // State 2 preselects search, which is added next at index 1.
        if (initialState == 2) {
            setInitiallySelectedHeader()
        }
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    1,
                    getString(R.string.main_menu_category_search),
                    "1",
                    offset
                )
            )
        )
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    3,
                    getString(R.string.main_menu_category_most_watched),
                    "3"
                )
            )
        )

        channelsPosition = (rowsAdapter?.size() ?: 0)
        // With no requested state, or state 1, the channels header at index 3 starts selected.
        if (initialState == 1 || initialState == -1) {
            setInitiallySelectedHeader()
        }
        offset = context?.resources?.getDimension(R.dimen.channels_top_offset)?.toInt() ?: 0
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    2,
                    getString(R.string.main_menu_category_tv_channels),
                    "2",
                    offset
                )
            )
        )
        recordedPosition = (rowsAdapter?.size() ?: 0)
        if (initialState == 3) {
            setInitiallySelectedHeader()
        }
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    4,
                    getString(R.string.main_menu_category_archive),
                    "4"
                )
            )
        )
        gridPosition = (rowsAdapter?.size() ?: 0)
        if (initialState == 5) {
            setInitiallySelectedHeader()
        }
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    HEADER_ID_EPG_GRID,
                    getString(R.string.tutorial_button_grid),
                    "21"
                )
            )
        )
        settingsPosition = (rowsAdapter?.size() ?: 0)
        if (initialState == 4) {
            setInitiallySelectedHeader()
        }
        offset = context?.resources?.getDimension(R.dimen.settings_top_offset)?.toInt() ?: 0
        rowsAdapter?.add(
            PageRow(
                CategoriesHeaderItem(
                    HEADER_ID_SETTINGS,
                    resources.getString(R.string.settings),
                    "18",
                    offset
                )
            )
        )

        // The title row shows a fixed version text, followed by DEV when the IS_DEV app preference
        // is true.
        val version = if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)) "DEV" else ""
        var titleHeader =
            HeaderItem(HEADER_VERSION_CODE, resources.getString(R.string.version) + "  2.0.1 " + version)
        val section = SectionRow(titleHeader)
        rowsAdapter?.add(section)

    }

    /**
     * Selects the index the next added row will get, and caches it so that header is restored when
     * headers return.
     */
    private fun setInitiallySelectedHeader() {
        val position = rowsAdapter?.size() ?: 0
        selectedHeadersPositionCache = position
        selectedPosition = position
    }

    /**
     * Chooses the header look by imageId: "6" uses the account presenter, "17" the clickable one,
     * and any other the plain icon presenter, all built with false.
     */
    private fun getHeaderPresenter(item: Row): IconHeaderItemPresenter =
        when ((item.headerItem as CategoriesHeaderItem).imageId) {
            "17" -> ClickableIconHeaderPresenter(false)
            "6" -> AccountHeaderPresenter(false)
            else -> IconHeaderItemPresenter(false)
        }

    /**
     * On resume the icons are repainted for the current headers state, the header column is
     * aligned, the clock restarts and the EventBus subscription begins; onPause undoes the clock
     * and the subscription.
     */
    override fun onResume() {
        super.onResume()
        setIconsBackground(isShowingHeaders)

        enableMainFragmentScaling(false)

        // The headers' alignment line sits 30 pixels from the top of the grid, since the percent
        // part is 0.
        headersSupportFragment?.verticalGridView?.windowAlignment = VerticalGridView.WINDOW_ALIGN_HIGH_EDGE
        headersSupportFragment?.verticalGridView?.windowAlignmentOffset = 30
        headersSupportFragment?.verticalGridView?.windowAlignmentOffsetPercent = 0f
        FocusHighlightHelper.setupHeaderItemFocusHighlight(
            headersSupportFragment?.bridgeAdapter,
            false
        )
        (titleView as? MainMenuTitleView)?.updateTime()

        // Registered here and unregistered in onPause, so the logo only reacts while resumed and
        // registration is never doubled.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        (titleView as? MainMenuTitleView)?.clearTimeTask()
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Uses browse_container_margin_start as the margin when headers are closed, or the default
     * without a context.
     */
    override fun getClosedMargin(): Int {
        return context?.resources?.getDimension(R.dimen.browse_container_margin_start)?.toInt() ?: super.getClosedMargin()
    }

    /**
     * Slides the branding logo down by its own height when the event reports the bottom, and back
     * to 0 otherwise, over 100 ms. The view with brandingLogo must exist, because the cast is not
     * nullable.
     */
    @Subscribe
    fun onBottomInChannels(event: ChannelsBottomReached) {
        val logo = view?.findViewById<View>(R.id.brandingLogo) as ConstraintLayout
        var to = if (event.atBottom) logo.height.toFloat() else 0F

        // No animation starts when the logo is already at the target.
        if (to == logo.translationY) return

        val animator = ObjectAnimator.ofFloat(logo, "translationY", to)

        animator.duration = 100
        animator.start()
    }

    /**
     * Creates the page for a header by its id, and sets rowTitle and the clock visibility for that
     * page along the way.
     */
    inner class PageRowFragmentFactory : BrowseSupportFragment.FragmentFactory<Fragment>() {

        override fun createFragment(rowObj: Any): Fragment {
            val fragment = when (((rowObj as PageRow).headerItem as CategoriesHeaderItem).id) {
                1L -> {
                    rowTitle = ""
                    (titleView as? MainMenuTitleView)?.toggleClock(true)
                    SearchFragment()
                }
                2L -> {
                    val fragment = ChannelsListBrowseFragment()
                    fragment.innerObserver = innerObserver

                    // Only the first channels page after a launch in state 1 opens with its own
                    // headers hidden; resetting the state keeps later channel pages normal.
                    if (initialState == 1) {
                        fragment.headersState = BrowseSupportFragment.HEADERS_HIDDEN
                        initialState = -1
                    }

                    rowTitle = context?.resources?.getString(R.string.main_menu_category_tv_channels) ?: ""
                    (titleView as? MainMenuTitleView)?.toggleClock(true)

                    fragment
                }
                3L -> {
                    val fragment = CategoryRowsFragment()
                    // The most-watched page is category 99 with an empty EPG holder.
                    fragment.categoryId = 99
                    fragment.categoriesHelper = CategoriesEpgHolder(HashMap())
                    rowTitle = context?.resources?.getString(R.string.main_menu_category_most_watched) ?: ""
                    (titleView as? MainMenuTitleView)?.toggleClock(false)

                    fragment
                }
                4L -> {
                    val fragment = CategoriesBrowseFragment()
                    fragment.innerObserver = innerObserver

                    rowTitle = context?.resources?.getString(R.string.main_menu_category_archive) ?: ""
                    (titleView as? MainMenuTitleView)?.toggleClock(false)

                    fragment
                }
                HEADER_ID_EPG_GRID -> {
                    val fragment = EpgGridFragment()
                    // The grid opens on the current channel, if any, and takes the EPG start and
                    // end times from the intent.
                    val channelId = ChannelController.getCurrentChannel()?.channelInfo?.id
                    fragment.currentChannelId = channelId

                    val intent = activity?.intent
                    val startTime =
                        intent?.getLongExtra(CURRENT_EPG_START_KEY, -1L) ?: -1L
                    val endTime = intent?.getLongExtra(CURRENT_EPG_END_KEY, -1L) ?: -1L
                    // The times are used only when both extras are present; -1 marks a missing
                    // one.
                    if (startTime != -1L && endTime != -1L) {
                        fragment.currentEpgStartTime = startTime
                        fragment.currentEpgEndTime = endTime
                    }

                    fragment
                }
                // <-------------------HARDCODED VOD SECTION---------------------------->
                5L -> {
                    rowTitle = context?.resources?.getString(R.string.main_menu_category_vod) ?: ""
                    EmptyFragment()
                }
                // <-------------------HARDCODED VOD SECTION---------------------------->
                HEADER_ID_SETTINGS -> {
                    rowTitle = context?.resources?.getString(R.string.settings) ?: ""
                    (titleView as? MainMenuTitleView)?.toggleClock(true)

                    SettingsRowFragment()
                }
                else -> {
                    rowTitle = ""
                    EmptyFragment()
                }
            }

            (fragment as? DividerFragment)?.setDividerVisibility(true)

            // Pages derived from AbstractBrowseFragment get the transition events, start focused
            // when the menu's headers are hidden, and report title changes through the listener.
            if (fragment is AbstractBrowseFragment) {

                fragment.mainMenuHeadersTransitionObserver = headersTransitionObserver
                fragment.focused = headersState == BrowseSupportFragment.HEADERS_HIDDEN

                // When headers are already hidden, the page title is shown at once; otherwise the
                // transition listener sets it when headers finish hiding.
                if (!isShowingHeaders)
                    setTitle(rowTitle)

                // Title changes are appended after a space; for example, rowTitle "Archive" and
                // "/News" give "Archive /News".
                fragment.onTitleChangedListener = {
                    setTitle("$rowTitle $it")
                }

            }

            // The logo is moved out of the way for the grid page and brought back for every other
            // page.
            onBottomInChannels(ChannelsBottomReached(fragment is EpgGridFragment))

            setIconsBackground(isShowingHeaders)

            return fragment
        }
    }

    /**
     * Handles back only while headers are hidden. First the page may consume it as a
     * BackStackFragment; then, if the menu opened straight into a non-grid page and no transition
     * has started, the activity finishes. False leaves the press unhandled, including whenever
     * headers are showing.
     */
    fun onBack(): Boolean {
        val mainFragment = mainFragment
        if (!isShowingHeaders) {
            if (mainFragment is BackStackFragment && mainFragment.onBack()) {
                return true
            }
            else if (disableHeadersTransitionOnBack) {
                activity?.finish()
                return true
            }
        }
        return false
    }
}
