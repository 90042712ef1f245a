/*
 * Shows a channel-info panel made of two leanback rows: a details row describing one program, and
 * a playback-controls row whose content is a horizontal list of program cards for the current
 * channel. The host calls updateEpgs, which stores the channel, fills the details row and seek
 * data for the given program, then loads the channel's programs from the database, filters them
 * and swaps them into the card list with that program selected. Selecting a card refreshes the
 * details, waiting until a fling settles; clicking plays a program that has started or toggles a
 * reminder on a future one; colour keys and long presses reach the fragment through the custom row
 * presenter's view holder. Seeking on the progress bar is driven by seekClient and restarts
 * playback at the scrubbed offset when it finishes. Mutable fields such as currentEpg,
 * isThisEpgInFuture, isInSeek, progressBar and horizontalGridView are shared between these flows
 * and the vertical grid's key interceptor.
 */
package com.brivofen.android.ottplayer.channellistbulsat.epginfo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackSeekDataProvider
import androidx.leanback.widget.PlaybackSeekUi
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.channellistbulsat.ChannelListViewModel
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter.ChannelListActionPresenter
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter.ChannelsPlaybackTransportRowPresenter
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter.CustomDetailsDescPresenter
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.launcher.channels.AbstractCardViewHolder
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.FavoriteAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.SearchAction
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.menu.ContextMenuEpgReminderEvent
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.search.bbox.TranslucentSearchActivity
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

const val ALPHA_ANIMATION_DURATION_VERTICAL_SCROLL: Long = 300

const val TRANSLUCENT = "translucent"
private const val ALPHA_WHEN_SCROLLING = 0.25f

/**
 * Rows fragment with exactly two rows, the details row at index 0 and the controls row at index 1;
 * selection starts on the controls row.
 */
@Suppress("JoinDeclarationAndAssignment")
class ChannelListRowsFragment : RowsSupportFragment() {

    /**
     * Cached result of getContext; cleared in onDetach so the next attach builds it again.
     */
    private var _context: Context? = null
    /**
     * Every caller that asks this fragment for a context, including the inflater built in
     * onCreateView, gets the same cached context, which may be a wrapper that forces the screen
     * density.
     */
    override fun getContext(): Context? {
        if (_context != null) {
            return _context
        }

        // Before attach there is no base context; null is returned without caching, so a later
        // call tries again.
        var ctx = super.getContext() ?: return null

        // Use a wrapper around the context to override resources.
        val wm: WindowManager? = ctx.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        if (wm != null) {
            val metrics = DisplayMetrics()
            // Real metrics give the full physical size including system bars, so the 1920x1080
            // check matches the panel itself rather than the usable area.
            wm.defaultDisplay.getRealMetrics(metrics)

            // Force 320dpi on 1920x1080 displays reporting another density
            if (metrics.widthPixels == 1920 && metrics.heightPixels == 1080) {
                if (ctx.resources.configuration.densityDpi != 320) {
                    // The activity's own theme is reused for the wrapper so only the density
                    // changes, not the styling.
                    val resolveInfo = ctx.packageManager.getActivityInfo(requireActivity().componentName, 0)
                    var theme = resolveInfo.theme
                    val configuration = Configuration()

                    //setting default configuration
                    configuration.setToDefaults()

                    val customConfiguration = Configuration()
                    customConfiguration.densityDpi = 320

                    configuration.updateFrom(customConfiguration)
                    // applyOverrideConfiguration runs right after the wrapper is built because a
                    // ContextThemeWrapper rejects it once its resources have been accessed.
                    ctx = ContextThemeWrapper(ctx, theme).apply {
                        applyOverrideConfiguration(configuration)
                    }
                }
            }
        }

        // The result is cached even when no wrapper was needed, so the display checks run once per
        // attach.
        _context = ctx


        return _context
    }

    private lateinit var viewModel: ChannelListViewModel

    /**
     * The view model is scoped to the activity, so this fragment shares its state with other
     * fragments of the same activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val factory = LauncherViewModelFactory(requireActivity().application)
        viewModel = ViewModelProvider(requireActivity(), factory).get(ChannelListViewModel::class.java)
        // createRowViewHolder copies these listeners into each new row view holder, so they are
        // assigned here, before setupRows gives the fragment its adapter.
        epgRowPresenter.onItemViewSelectedListener = epgRowOnItemViewSelectedListener
        epgRowPresenter.onItemViewClickedListener = epgRowOnItemViewClickedListener
        epgRowPresenter.onItemViewLongPressedListener = epgRowOnItemViewLongPressedListener
        epgRowPresenter.onItemViewKeyPressedListener = epgRowOnItemViewKeyPressedListener

        setupRows()
    }

    /**
     * A program whose start is after the server time gets a reminder toggle, any other is played;
     * with start 1000 and now 900 the reminder is toggled.
     */
    val epgRowOnItemViewClickedListener = BaseOnItemViewClickedListener<Any> { itemViewHolder, item, rowViewHolder, row ->
        if (item !is EPG) return@BaseOnItemViewClickedListener

        val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
        if (item.start > currentTime) {
            toggleReminder(item, currentTime)
        } else {
            play(item, currentTime)
        }
    }

    val epgRowOnItemViewSelectedListener =
        BaseOnItemViewSelectedListener<Any> { itemViewHolder, item, rowViewHolder, row ->
            if (item !is EPG) return@BaseOnItemViewSelectedListener
            // Drops any description update still queued, so only the latest selection reaches the
            // details row.
            handler.removeCallbacksAndMessages(null)

            // While the card list is settling after a fling, the item is only remembered and the
            // scroll listener applies it once the list goes idle; otherwise the update is posted
            // to the main looper so it runs after the current selection callback.
            shouldUpdateDetailsOnScrollEnd = (rowViewHolder as? ListRowPresenter.ViewHolder)?.gridView?.scrollState == RecyclerView.SCROLL_STATE_SETTLING
            if (shouldUpdateDetailsOnScrollEnd) {
                currentEpg = item
            } else {
                handler.post { updateEpgDesc(item) }
            }
        }

    /**
     * A long press on a program opens its context menu through the view model; returning true
     * marks the press as consumed, and any other item is left unhandled.
     */
    val epgRowOnItemViewLongPressedListener = object : OnItemViewLongPressedListener {
        override fun onItemLongPressed(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?): Boolean {
            if (item is EPG) {
                viewModel.onEpgContextMenuRequested(item)
                return true
            }

            return false
        }
    }

    /**
     * Keys are handled only for program items whose card holder is an AbstractCardViewHolder; any
     * other combination returns false so the key goes on.
     */
    private val epgRowOnItemViewKeyPressedListener = object : OnItemViewKeyPressedListener {
        override fun onItemKeyPressed(keyCode: Int, itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?): Boolean {
            return if (item !is EPG) {
                false
            } else (itemViewHolder as? AbstractCardViewHolder)?.let {
                handleEpgKeyPressed(keyCode, it, item)

            } ?: false
        }

        // Red plays, green toggles a reminder and yellow toggles the program's favourite state and
        // redraws the card; play and toggleReminder recheck the time themselves, so red on a
        // future program or green on a started one still returns true but does nothing.
        private fun handleEpgKeyPressed(keyCode: Int, viewHolder: AbstractCardViewHolder, epg: EPG): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_PROG_RED -> {
                    play(epg, ServerTimeHelper.getCurrentTimeInSecconds())
                }
                KeyEvent.KEYCODE_PROG_GREEN -> {
                    toggleReminder(epg, ServerTimeHelper.getCurrentTimeInSecconds())
                }
                KeyEvent.KEYCODE_PROG_YELLOW -> {
                    viewModel.updateEpgFavoriteState(epg)
                    viewHolder.setItemProperties(epg, false)
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Program cards are shown without logo, number, rating or quality badges, but with the
     * reminder icon.
     */
    private val cardPresenter = HomeCardPresenter(
            showLogo = false,
            showNumber = false,
            showRating = false,
            showQuality = false,
            shouldIgnoreReminderIcon = false
    )

    private val detailsDescPresenter = CustomDetailsDescPresenter()
    private val controlsRowPresenter = ChannelsPlaybackTransportRowPresenter()
    private val actionsPresenter = ChannelListActionPresenter()
    /**
     * Presents the card ListRow; setupRows installs it as the controls row presenter's description
     * presenter.
     */
    private val epgRowPresenter = EpgListRowPresenter()

    /**
     * One instance for the fragment's lifetime; updateEpgDesc swaps its program and notifies its
     * position.
     */
    private val detailsRow: DetailsRow = DetailsRow()

    private var mRowsAdapter: ArrayObjectAdapter? = null

    var listRowEpgs: ListRow? = null
    var playbackControlsRow: PlaybackControlsRow? = null
    /**
     * Adapter of program cards inside the controls row; the fragment's reminder handlers also look
     * programs up in it.
     */
    var controlsRowAdapter: ArrayObjectAdapter? = null

    var currentChannel: ChannelItem? = null
    var epgList: List<EPG>? = null
    /**
     * Program shown in the details row; it is also the pending target during a fling and the
     * program replayed when a seek finishes.
     */
    var currentEpg: EPG? = null

    /**
     * Set by the selection listener when the card list was settling, and read when the list goes
     * idle.
     */
    private var shouldUpdateDetailsOnScrollEnd = false
    var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Set by updateEpgDesc; read by initSeekDataProvider and by the key interceptor to block
     * moving up from the cards.
     */
    var isThisEpgInFuture: Boolean = false

    /**
     * True between seek start and finish; the BACK key returns focus to the cards instead of
     * notifying the host while it is set.
     */
    var isInSeek: Boolean = false

    var seekDataProvider: PlaybackSeekDataProvider? = null
    var progressBar: SeekBar? = null
    var horizontalGridView: HorizontalGridView? = null

    /**
     * Seeking is offered only when a data provider with seek positions exists, which
     * initSeekDataProvider sets up for each non-null program.
     */
    var seekClient: PlaybackSeekUi.Client = object : PlaybackSeekUi.Client() {

        override fun isSeekEnabled(): Boolean {
            return seekDataProvider != null && seekDataProvider!!.seekPositions != null
        }

        override fun onSeekStarted() {
            isInSeek = true
            controlsRowPresenter.changeThumbsBackgroundVisibility(View.VISIBLE)
        }

        override fun onSeekPositionChanged(pos: Long) {
            // The scrubbed position is mirrored into the row so onSeekFinished can read it as the
            // playback offset.
            playbackControlsRow?.currentPosition = pos
        }

        override fun onSeekFinished(cancelled: Boolean) {
            isInSeek = false
            controlsRowPresenter.changeThumbsBackgroundVisibility(View.GONE)

            // A completed seek replays the current program on the current channel from the
            // scrubbed position in milliseconds, where a plain play passes -1; a cancelled seek
            // plays nothing.
            if (!cancelled) {
                context?.let {
                    playEpg(it, currentEpg?.chan_id, currentEpg?.start, currentChannel is FavoriteChannelItem, playbackControlsRow?.currentPosition ?: 0L)
                }
            }
        }

        override fun getPlaybackSeekDataProvider(): PlaybackSeekDataProvider? {
            return seekDataProvider
        }
    }

    private val actionFavorite = FavoriteAction()
    /**
     * Fades the details row to 0.25 over 300 ms while the card list settles and back to full
     * opacity when it goes idle, applying any deferred description first.
     */
    private val onHorizontalScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            when (newState) {
                RecyclerView.SCROLL_STATE_IDLE -> {

                    if (shouldUpdateDetailsOnScrollEnd) {
                        updateEpgDesc(currentEpg)
                    }

                    detailsDescPresenter.vh?.view?.animate()?.alpha(1f)?.setDuration(300)?.start()
                }
                RecyclerView.SCROLL_STATE_DRAGGING -> Unit
                RecyclerView.SCROLL_STATE_SETTLING -> {
                    // The running fade is cancelled so the new fade starts from the current alpha.
                    detailsDescPresenter.vh?.view?.animate()?.cancel()
                    detailsDescPresenter.vh?.view?.animate()?.alpha(.25f)?.setDuration(300)?.start()
                }
            }

            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * Runs before the vertical grid handles a key; returning true swallows it, which is how focus
     * moves are blocked here.
     */
    private val onKeyInterceptEventListener = object: BaseGridView.OnKeyInterceptListener {
        override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {
            if (event == null) return false
            // Up from a focused progress bar is swallowed, so focus can't move from the seek bar
            // into the details row.
            if (DPadKeyHelper.isUpNavigationEvent(event.keyCode)) {
                if (progressBar?.isFocused == true) {
                    return true
                }
            }

            // Left on the first card is swallowed while the card list has focus, so focus stays in
            // the row.
            if (DPadKeyHelper.isLeftNavigationEvent(event.keyCode) && horizontalGridView?.selectedPosition == 0) {
                if (horizontalGridView?.hasFocus() == true)
                return true
            }

            if (DPadKeyHelper.isLeftNavigationEvent(event.keyCode) || DPadKeyHelper.isRightNavigationEvent(event.keyCode)) {
                if (progressBar?.hasFocus() == true) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // For the running program, right presses on the seek bar stop at the last
                        // seek position, for example at 600000 ms when that is the final entry; a
                        // missing controls row counts as already at the end.
                        if (DPadKeyHelper.isRightNavigationEvent(event.keyCode) && currentEpg?.isCurrent() == true) {
                            val seekPositions = seekClient.playbackSeekDataProvider?.seekPositions
                            if (seekPositions != null && (playbackControlsRow?.currentPosition ?: Long.MAX_VALUE) >= seekPositions[seekPositions.size - 1]) {
                                return true
                            }
                        }
                    }
                }
            }

            // For a future program or a live-only channel, up from the cards is swallowed so the
            // seek bar can't be reached; the warning toast appears only for a live-only channel
            // whose program has started.
            val isLiveOnly = currentChannel?.isLiveOnly == true
            if (DPadKeyHelper.isUpNavigationEvent(event.keyCode)) {
                if (isThisEpgInFuture || isLiveOnly == true) {
                    if (horizontalGridView?.hasFocus() == true) {

                        if (isLiveOnly == true && !isThisEpgInFuture) {
                            ToastUtil.showStyledToastMessage(requireContext(), getString(R.string.warning_live_only_channel), Toast.LENGTH_LONG)
                        }

                        return true
                    }
                }
            }

            // Only the release of BACK is handled: outside a seek the host is told, during a seek
            // focus returns to the cards, and in both cases an ESCAPE event with the same action
            // is sent to the progress bar; the press itself falls through.
            if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {

                if (!isInSeek) {
                    onChannelInfoBackPressed?.backBeenPressed()
                } else {
                    horizontalGridView?.requestFocus()
                }

                progressBar?.dispatchKeyEvent(KeyEvent(event.action, KeyEvent.KEYCODE_ESCAPE))
                return true
            }

            return false
        }
    }

    /**
     * The favourite button is redrawn only from the view model's success callback, so a failed
     * update leaves it unchanged.
     */
    private val onActionClickedListener = OnActionClickedListener { action ->
        when (action) {
            is SearchAction -> startSearchActivity()
            is FavoriteAction -> viewModel.updateCurrentSelectedChannelFavoritesState(onSuccess = {
                updateFavoriteActionButton(viewModel.isChannelFavorite())
            })
        }
    }

    /**
     * Opens the search screen with the current program's title as a hint.
     */
    private fun startSearchActivity() {
        val intent = Intent(context, TranslucentSearchActivity::class.java)
        intent.putExtra("epgTitle", currentEpg?.title)
        intent.putExtra("translucent", true)
        startActivity(intent)
    }

    /**
     * The inflater is rebuilt from this fragment's possibly density-overridden context, replacing
     * the one passed in, so row views inflate with that density.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Item animations are removed so the frequent single-row change notifications rebind
        // without animating.
        verticalGridView.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
        verticalGridView.setOnKeyInterceptListener(onKeyInterceptEventListener)

        verticalGridView.itemAnimator = null
    }

    /**
     * Must run after playbackControlsRow exists, as setupRows ensures; the favourite action gets
     * an add state at index 0 and a remove state at index 1, which updateFavoriteActionButton
     * relies on.
     */
    private fun setupActions() {
        val adapter = ArrayObjectAdapter(actionsPresenter)
        val actionFavorite = this.actionFavorite
        actionFavorite.setDrawables(arrayOf(
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_favorite_small),
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_remove_from_favorite_small)
        ))
        actionFavorite.setLabels(arrayOf(getString(R.string.channel_list_add_favorite_label), getString(R.string.channel_list_remove_favorite_label)))
        adapter.add(actionFavorite)
        adapter.add(SearchAction(requireContext()))
        playbackControlsRow?.primaryActionsAdapter = adapter
        controlsRowPresenter.setOnActionClickedListener(onActionClickedListener)
    }

    override fun onStart() {
        super.onStart()
        // Registered only between start and stop, so reminder events arrive only while the
        // fragment is started.
        EventBus.getDefault().register(this)
    }

    /**
     * Keeps reminder icons in sync when a reminder is changed from the context menu; the card is
     * redrawn even when its flag already matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(reminderEvent: ContextMenuEpgReminderEvent) {
        val adapter = controlsRowAdapter ?: return
        // If the event's program is not in the row, indexOf returns -1 and the event is ignored.
        val index = adapter.indexOf(reminderEvent.epg)
        if (index < 0) return
        (adapter[index] as? EPG)?.let {
            if (it.isHasReminder != reminderEvent.newValueForReminder) {
                it.isHasReminder = reminderEvent.newValueForReminder
            }

            adapter.notifyArrayItemRangeChanged(index, 1)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the cached context makes the next attach recompute it against the new host.
        _context = null
    }

    /**
     * Row order matters: the details row goes first and the controls row second, and
     * updateCurrentChannel reads the controls row view as child 1 of the vertical grid.
     */
    private fun setupRows() {
        controlsRowPresenter.setPlaybackSeekUiClient(seekClient)
        controlsRowPresenter.descriptionPresenter = epgRowPresenter
        val rowsAdapter = ArrayObjectAdapter(createPresenterSelector(controlsRowPresenter, detailsDescPresenter))

        val epgsAdapter = ArrayObjectAdapter(cardPresenter)
        controlsRowAdapter = epgsAdapter
        val epgsRow = ListRow(epgsAdapter)
        listRowEpgs = epgsRow
        // The card ListRow becomes the controls row's item, which is the object the controls row
        // passes to its description presenter, set above to epgRowPresenter.
        playbackControlsRow = PlaybackControlsRow(epgsRow)

        setupActions()

        rowsAdapter.add(detailsRow)
        rowsAdapter.add(playbackControlsRow)

        // Starts with the controls row selected, position 1 here.
        selectedPosition = rowsAdapter.indexOf(playbackControlsRow)

        mRowsAdapter = rowsAdapter
        adapter = rowsAdapter

    }

    /**
     * Maps each of the two row types to its presenter; any other item gets null.
     */
    private fun createPresenterSelector(controlsRowPresenter: ChannelsPlaybackTransportRowPresenter, detailsPresenter: CustomDetailsDescPresenter) =
        object : PresenterSelector() {
            val mPresenters = arrayOf<Presenter>(controlsRowPresenter, detailsPresenter)
            override fun getPresenters(): Array<Presenter> = mPresenters

            override fun getPresenter(item: Any?): Presenter? {
                return when (item) {
                    is PlaybackControlsRow -> controlsRowPresenter
                    is DetailsRow -> detailsPresenter
                    else -> null
                }
            }
        }

    /**
     * Entry point for the host: stores the channel, shows the given program and its seek data,
     * reloads the card list asynchronously and syncs the favourite button; a null channel counts
     * as not favourite.
     */
    fun updateEpgs(newCurrentChannel: ChannelItem?, currentEpg: EPG?) {
        currentChannel = newCurrentChannel
        updateEpgDesc(currentEpg)
        updateCurrentChannel(currentEpg)

        val isChannelFavorite = newCurrentChannel?.let { viewModel.isChannelFavorite(it) } ?: false
        updateFavoriteActionButton(isChannelFavorite)
    }

    /**
     * Index 0 is the add state and index 1 the remove state, so the action advances only when its
     * state disagrees with the channel; for a favourite channel at index 0 it moves to 1 and only
     * that button is redrawn.
     */
    internal fun updateFavoriteActionButton(isFavoriteChannel: Boolean) {

        if ((!isFavoriteChannel && actionFavorite.index == 1) ||
            (isFavoriteChannel && actionFavorite.index == 0)) {

            actionFavorite.nextIndex()
            (playbackControlsRow?.primaryActionsAdapter as? ArrayObjectAdapter)?.let {
                it.notifyItemRangeChanged(it.indexOf(actionFavorite), 1)
            }
        }
    }

    /**
     * Loads the channel's programs sorted newest first, using an empty id when there is no
     * channel, and reverses them into start order before filtering.
     */
    private fun updateCurrentChannel(currentEpg: EPG?) {
        val dbManager = DBManager.getInstance(requireActivity())
        val currentChannelItem = currentChannel
        dbManager.getSortedEpgsDesc(currentChannelItem?.id ?: "", ServerTimeHelper.getCurrentTimeInSecconds()) {

            val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
            // The window is in seconds: with now at 1000 it ends at 87400, so a program starting
            // at 90000 is dropped; live-only channels also drop programs that have ended.
            val futureProgramWindowMs = TimeUnit.DAYS.toSeconds(1) + currentTime
            epgList = mapEpgDbModel(it.reversed()
                    .filter { e ->
                        !((currentChannel?.isLiveOnly == true && e.stop < currentTime) || // only fresh programs if isLive
                                e.start > futureProgramWindowMs) // don't show epgs in future window
                    })

            val currentEpgInList = epgList ?: return@getSortedEpgsDesc
            // Falls back to the first card when the given program is null or not in the filtered
            // list.
            val indexOfCurrentEpg = currentEpgInList.indexOfFirst { currentEpg != null && currentEpg == it }.coerceAtLeast(0)

            val gridView = verticalGridView
            if (gridView != null) {
                // The controls row view is looked up again on each load; old scroll listeners are
                // cleared before adding the fragment's one so reloads don't stack listeners.
                val controlsRowView = gridView.getChildAt(1)
                progressBar = controlsRowView.findViewById(R.id.playback_progress)
                horizontalGridView = controlsRowView.findViewById(R.id.row_content)

                horizontalGridView?.clearOnScrollListeners()
                horizontalGridView?.addOnScrollListener(onHorizontalScrollListener)
            }

            // The card grid's adapter is cleared, the selection index set and the new items
            // swapped in, then the controls row is notified so it rebinds with the new list.
            horizontalGridView?.adapter = null
            horizontalGridView?.setSelectedPosition(indexOfCurrentEpg)
            controlsRowAdapter?.setItems(currentEpgInList, null)

            mRowsAdapter?.let {
                it.notifyItemRangeChanged(it.indexOf(playbackControlsRow), 1)
            }

        }
    }

    /**
     * A null program counts as not in the future because its start is taken as 0; the seek data is
     * rebuilt for every program shown.
     */
    private fun updateEpgDesc(epg: EPG?) {
        currentEpg = epg

        isThisEpgInFuture = (epg?.start ?: 0L) > ServerTimeHelper.getCurrentTimeInSecconds()

        detailsRow.epg = epg

        mRowsAdapter?.let {
            it.notifyItemRangeChanged(it.indexOf(detailsRow), 1)
        }

        initSeekDataProvider(epg)

    }

    /**
     * Durations are in milliseconds from second timestamps: start 1000 and stop 4600 give 3600000.
     */
    private fun initSeekDataProvider(epg: EPG?) {
        if (epg == null) {
            seekDataProvider = null
            return
        }

        var totalDurationMs = (epg.stop - epg.start) * 1000
        playbackControlsRow?.duration = totalDurationMs

        // For that program at now 2800 the seekable span becomes 1800000 ms with position and
        // buffer at that live edge; a future program has nothing buffered, and a past one starts
        // at 0 fully buffered.
        if (epg.isCurrent()) {
            // For the running program only the elapsed part is seekable
            totalDurationMs = (ServerTimeHelper.getCurrentTimeInSecconds() - epg.start) * 1000
            playbackControlsRow?.currentPosition = totalDurationMs
            playbackControlsRow?.bufferedPosition = totalDurationMs
        } else if (isThisEpgInFuture) {
            playbackControlsRow?.currentPosition = 0
            playbackControlsRow?.bufferedPosition = 0
        } else {
            playbackControlsRow?.currentPosition = 0
            playbackControlsRow?.bufferedPosition = totalDurationMs
        }

        val url = "https://thumbs.ottservice.example/v1/tumblrs/${epg.chan_id}"
        // One seek position per 10 s of seekable span with at least one, so 1800000 ms gives 180
        // positions.
        seekDataProvider = ChannelsInfoSeekDataProvider(this, url, (totalDurationMs / 10000).coerceAtLeast(1), totalDurationMs, epg.start)
    }

    /**
     * Records the reminder outcome on the program, true when added and false when removed, and
     * redraws its card.
     */
    private fun onReminderChanged(epg: EPG, isSuccess: Boolean) {
        epg.isHasReminder = isSuccess
        controlsRowAdapter?.let {
            it.notifyArrayItemRangeChanged(it.indexOf(epg), 1)
        }
    }

    /**
     * Set by the host to hear about BACK outside a seek.
     */
    var onChannelInfoBackPressed: OnChannelInfoBackPressed? = null

    interface OnChannelInfoBackPressed {
        fun backBeenPressed()
    }

    /**
     * Future programs are ignored; a live-only channel refuses ended programs with a toast;
     * anything else plays from its start with offset -1.
     */
    private fun play(epg: EPG, currentTimeInSeconds: Long) {
        if (epg.start > currentTimeInSeconds) return
        // Live-only channels can't play programs that have already ended
        currentChannel?.let {
            if (it.isLiveOnly && epg.stop < currentTimeInSeconds) {
                ToastUtil.showStyledToastMessage(requireContext(), getString(R.string.warning_live_only_channel), Toast.LENGTH_LONG)
                return
            }
        }

        val isFavoriteChannel = currentChannel is FavoriteChannelItem
        playEpg(requireContext(), epg.chan_id, epg.start, isFavoriteChannel, -1L)
    }

    /**
     * Reminders apply only to programs that haven't started; the card is refreshed from the
     * helper's added or removed callback.
     */
    private fun toggleReminder(epg: EPG, currentTimeInSeconds: Long) {
        if (epg.start <= currentTimeInSeconds) return

        ReminderHelper.handleReminderClick(
            epg,
            requireActivity(),
            onReminderAdded = { onReminderChanged(epg, true) },
            onReminderRemoved = { onReminderChanged(epg, false) }
        )
    }

    /**
     * List row presenter for the cards without the default dimming and shadow, carrying listeners
     * that every view holder it creates copies.
     */
    private class EpgListRowPresenter : ListRowPresenter() {
        var onItemViewSelectedListener: BaseOnItemViewSelectedListener<*>? = null
        var onItemViewClickedListener: BaseOnItemViewClickedListener<*>? = null
        var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null
        var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null

        override fun isUsingDefaultListSelectEffect(): Boolean {
            return false
        }

        override fun isUsingDefaultShadow(): Boolean {
            return false
        }

        override fun isClippingChildren(): Boolean {
            return true
        }

        /**
         * Wraps the default holder's view and grid in the key-aware holder below, turns off card
         * animations and marks the row selected from the start.
         */
        override fun createRowViewHolder(parent: ViewGroup?): RowPresenter.ViewHolder {
            val rowViewHolder = super.createRowViewHolder(parent)
            rowViewHolder as ListRowPresenter.ViewHolder
            val viewHolder = ViewHolder(rowViewHolder.view, rowViewHolder.gridView, this)
            viewHolder.gridView.itemAnimator = null
            viewHolder.onItemViewLongPressedListener = (viewHolder.listRowPresenter as EpgListRowPresenter).onItemViewLongPressedListener
            viewHolder.onItemViewKeyPressedListener = (viewHolder.listRowPresenter as EpgListRowPresenter).onItemViewKeyPressedListener

            val vh = viewHolder as Presenter.ViewHolder
            setRowViewSelected(vh, true)

            viewHolder.onItemViewSelectedListener = (viewHolder.listRowPresenter as EpgListRowPresenter).onItemViewSelectedListener
            viewHolder.onItemViewClickedListener = (viewHolder.listRowPresenter as EpgListRowPresenter).onItemViewClickedListener

            return viewHolder
        }

        /**
         * Every key reaching the card grid is first dispatched to the holder as a
         * KeyEvent.Callback with the grid's dispatcher state, which enables long-press tracking;
         * presses always return false so the grid still navigates, and only releases report the
         * holder's result.
         */
        override fun initializeRowViewHolder(holder: RowPresenter.ViewHolder) {
            super.initializeRowViewHolder(holder)
            val rowViewHolder = holder as ViewHolder
            rowViewHolder.gridView?.apply {
                setOnKeyInterceptListener {
                    val handled = it.dispatch(rowViewHolder, keyDispatcherState, rowViewHolder)
                    if (it.action == KeyEvent.ACTION_DOWN) false else handled
                }
            }
        }

        /**
         * Routes center long presses and key releases of the selected card to the fragment's
         * listeners.
         */
        private class ViewHolder(rootView: View, gridView: HorizontalGridView, p: ListRowPresenter) : ListRowPresenter.ViewHolder(rootView, gridView, p), KeyEvent.Callback {
            var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null
            var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null

            init {
                onItemViewLongPressedListener = (p as EpgListRowPresenter).onItemViewLongPressedListener
                onItemViewKeyPressedListener = (p as EpgListRowPresenter).onItemViewKeyPressedListener
            }

            /**
             * Tracking the center press is what lets the dispatcher later call onKeyLongPress;
             * other keys are left untracked.
             */
            override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    event.startTracking()
                    return true
                }
                
                return false
            }

            /**
             * Any non-cancelled key release goes to the key listener with the selected card; when
             * handled, the card is told to consume that key code.
             */
            override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
                if (event.isCanceled) {
                    return false
                }
                if (onItemViewKeyPressedListener == null) {
                    return false
                }
                val vh = selectedItemViewHolder
                val handled = onItemViewKeyPressedListener!!.onItemKeyPressed(keyCode, vh, selectedItem, this, row)
                if (handled) {
                    if (vh is AbstractCardViewHolder) {
                        vh.consumeKeyEvent(keyCode)
                    }
                }
                return handled
            }

            /**
             * Only a center long press counts, and only when the selected position has a bound
             * bridge view holder.
             */
            override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                    return false
                }
                if (onItemViewLongPressedListener == null) {
                    return false
                }
                
                if (gridView.findViewHolderForAdapterPosition(selectedPosition) !is ItemBridgeAdapter.ViewHolder) {
                    return false
                }
                return onItemViewLongPressedListener!!.onItemLongPressed(selectedItemViewHolder, selectedItem, this, row)
            }

            /**
             * Repeated key events are never handled here.
             */
            override fun onKeyMultiple(keyCode: Int, count: Int, event: android.view.KeyEvent): Boolean {
                return false
            }
        }
    }
}
