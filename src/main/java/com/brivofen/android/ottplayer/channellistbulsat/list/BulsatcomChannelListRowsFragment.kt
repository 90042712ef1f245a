/*
 * Shows the channel list as a one-column Leanback grid. Its rows come from an activity-scoped view
 * model, and selecting, clicking and key presses are all routed back through that model. Rows
 * arrive through observed data and fill one adapter that the fragment keeps for its whole life.
 * That adapter is attached to the grid only once, after both the data and the view exist. A click
 * either plays the channel's EPG or opens a second level on the row, and toggleOverlay is the one
 * place that level is entered or left. A key interceptor, installed in onStart and removed in
 * onStop, reads that level flag to decide which D-pad and digit keys it consumes.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionInflater
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.channellistbulsat.ChannelListViewModel
import com.brivofen.android.ottplayer.channellistbulsat.epginfo.ChannelListRowsFragment
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil

class BulsatcomChannelListRowsFragment : VerticalGridSupportFragment() {

    private lateinit var viewModel: ChannelListViewModel

    /**
     * Invoked on every selection of a ChannelItemRow, before the view model is told which channel
     * is now current.
     */
    var onChannelSelected: ((ChannelItemRow) -> Unit)? = null
    /**
     * Receives the new level flag on every toggleOverlay call. This includes each selection change
     * and each data update, which always pass false.
     */
    var onSecondLevelSelectChanged: ((isInSecondLevel: Boolean) -> Unit)? = null
    var horizontalNavigationListener: HorizontalNavigationListener? = null

    /**
     * Attached to the grid in onViewCreated, so it only takes effect if it is assigned before the
     * view is created.
     */
    var verticalScrollListener: RecyclerView.OnScrollListener? = null

    /**
     * The row holder that entered the second level through selectEpg. It is kept so that
     * toggleOverlay(false) can unSelect it later.
     */
    private var secondLevelSelectedItem: ChannelsRowViewHolder? = null

    /**
     * Leaving channel info closes the second level and then gives focus back to the grid.
     */
    var onChannelInfoBackPressed: ChannelListRowsFragment.OnChannelInfoBackPressed =
        object : ChannelListRowsFragment.OnChannelInfoBackPressed {
            override fun backBeenPressed() {
                toggleOverlay(false)

                (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.requestFocus()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to the activity, so the same instance is returned to anything
        // that asks for it from this activity.
        viewModel = ViewModelProvider(
            requireActivity(),
            LauncherViewModelFactory(requireActivity().application),
        )
            .get(ChannelListViewModel::class.java)

        val gridPresenter = VerticalGridPresenterChannelList()
        // With one column, grid positions are row indices, which the wrap-around and number-key
        // selection rely on.
        gridPresenter.numberOfColumns = 1
        // A long press is consumed only on channel rows, and it asks the view model for the EPG
        // context menu.
        gridPresenter.onItemViewLongPressedListener = OnItemViewLongPressedListener { _, item, _, _ ->
            if (item is ChannelItemRow) {
                viewModel.onEpgContextMenuRequested()
                true
            } else {
                false
            }
        }

        setGridPresenter(gridPresenter)

        setOnItemViewSelectedListener(object : OnItemViewSelectedListener {
            // Remembers the highlighted holder, so only one row is animated at a time.
            var selectedItemViewHolder: ChannelsRowViewHolder? = null
            override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?,
                item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                val selectedItem = item as? ChannelItemRow ?: return

                onChannelSelected?.invoke(selectedItem)
                viewModel.updateCurrentlySelectedChannel(selectedItem.channelId)

                // Moving to any row always leaves the second level.
                toggleOverlay(false)

                selectedItemViewHolder?.animateView(false)
                selectedItemViewHolder = itemViewHolder as? ChannelsRowViewHolder
                selectedItemViewHolder?.animateView(true)
            }
        })

        setOnItemViewClickedListener { itemViewHolder, item, _, _ ->
            if (item !is ChannelItemRow) {
                return@setOnItemViewClickedListener
            }
            // Clicks on holders of any other type are ignored.
            val channel = itemViewHolder as? ChannelsRowViewHolder ?: return@setOnItemViewClickedListener
            val channelItem = viewModel.getChannelItemByID(item.channelId)

            // A locked channel opens a password dialog that cannot be cancelled. The access check
            // below is skipped on this path, and the EPG opens only after a correct password.
            if (item.isLocked.invoke() == true && channelItem != null) {
                ChannelPasswordDialogFragment.newInstance(channelItem).apply {
                    isCancelable = false
                    setOnPasswordCheckListener { isSuccessful ->
                        if (isSuccessful) {
                            unlockRows(item)
                            selectEpg(channel, item)
                        }
                    }
                }
                    .show(requireFragmentManager(), "")
                return@setOnItemViewClickedListener
            }

            // A row whose access is 0 does nothing on click.
            if (item.access == 0) return@setOnItemViewClickedListener

            selectEpg(channel, item)
        }

        // Paired with startEntranceTransition in the data observer, so the fade runs only after
        // the first data arrives.
        prepareEntranceTransition()
    }

    private fun selectEpg(channel: ChannelsRowViewHolder, item: ChannelItemRow) {
        // Stored before select() is called, so that whichever branch runs, a later
        // toggleOverlay(false) can undo the selection.
        secondLevelSelectedItem = channel

        if (channel.select()) {
            // If the holder's select() returns true, the EPG plays at once. Otherwise the row
            // enters the second level. Without a context, nothing happens.
            playEpg(context ?: return, item.channelId, fromFavoriteChannel = item.isFavorite)
        } else {
            toggleOverlay(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The observer is tied to the view lifecycle, so it is registered again each time the view
        // is recreated.
        initAdapter()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Data may come before the view exists. In that case the adapter is attached here, with
        // the saved selection applied first. The null check ensures it is attached only once.
        if (channelsAdapter.size() > 0 && adapter == null) {
            viewModel.currentSelectedChannelIndex?.let { setSelectedPosition(it) }
            adapter = channelsAdapter
        }

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.let {
            // Keeps the selected row at the alignment keyline, even near the first and last rows.
            it.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
        }

        verticalScrollListener?.let {
            (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.addOnScrollListener(
                it
            )
        }
    }

    override fun onEntranceTransitionEnd() {
        super.onEntranceTransitionEnd()

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.requestFocus()
    }

    override fun createEntranceTransition(): Any {
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }

    /**
     * Created together with the fragment and kept across view recreation. Its contents are
     * replaced on each emission.
     */
    private val channelsAdapter =
        ArrayObjectAdapter(BulsatcomChannelPresenterSelector())

    private fun initAdapter() {
        viewModel.channelsRowsData.observe(viewLifecycleOwner) { rows ->

            channelsAdapter.clear()

            // A null or empty list leaves the adapter empty, but the level is still reset and the
            // entrance transition still starts.
            if (!rows.isNullOrEmpty()) {
                channelsAdapter.setItems(rows, diffCallback)

                // Attaches the adapter only when the view already exists. Otherwise onViewCreated
                // does it.
                if (view != null && adapter == null) {
                    viewModel.currentSelectedChannelIndex?.let { setSelectedPosition(it) }
                    adapter = channelsAdapter
                }
            }

            toggleOverlay(false)
            startEntranceTransition()
        }
    }

    /**
     * The getter builds a new callback on each access. Rows are matched by channelId and compared
     * by equality.
     */
    private val diffCallback: DiffCallback<ChannelItemRow>
        get() = object : DiffCallback<ChannelItemRow>() {
            override fun areItemsTheSame(oldItem: ChannelItemRow, newItem: ChannelItemRow): Boolean {
                return oldItem.channelId == newItem.channelId
            }

            override fun areContentsTheSame(oldItem: ChannelItemRow, newItem: ChannelItemRow): Boolean {
                return oldItem == newItem
            }
        }

    private fun unlockRows(item: ChannelItemRow) {
        // Does nothing unless the grid's adapter is an ArrayObjectAdapter.
        val adapter = adapter as? ArrayObjectAdapter ?: return

        // isLocked is evaluated when it is called. Collecting the rows before unlocking therefore
        // keeps every row that was locked, so each one is redrawn afterwards.
        val lockedRows = adapter.unmodifiableList<com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.Row>()
            .filter {
                (it as? ChannelItemRow)?.isLocked?.invoke() ?: false
            }

        ChannelController.temporaryUnlockChannelsWithSamePin(item.channelId)

        lockedRows.forEach {
            // Rebinds each row on its own, so its presenter shows the new lock state.
            adapter.notifyArrayItemRangeChanged(adapter.indexOf(it), 1)
        }
    }

    /**
     * Runs the delayed number-key selection on the main thread. Its pending callbacks are cleared
     * in onStop.
     */
    private val mNumberKeyEventHandler = Handler(Looper.getMainLooper())

    private fun toggleOverlay(isInSecondLevel: Boolean) {
        // The view model flag set here is what the key interceptor reads to know whether the
        // second level is active.
        viewModel.toggleInnerChannelNavigation(isInSecondLevel)
        if (!isInSecondLevel) {
            secondLevelSelectedItem?.unSelect()
            secondLevelSelectedItem = null
        }

        onSecondLevelSelectChanged?.invoke(isInSecondLevel)
    }

    private val mOnKeyInterceptEventListener: BaseGridView.OnKeyInterceptListener =
        object : BaseGridView.OnKeyInterceptListener {

            override fun onInterceptKeyEvent(event: KeyEvent?): Boolean {
                if (event == null) return false

                // The center key is passed to the grid view holder's key callbacks. Returning
                // false then lets the grid handle it as well.
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    val gridPresenter = gridPresenter as VerticalGridPresenterChannelList
                    val vh = gridPresenter.gridViewHolder as VerticalGridPresenterChannelList.ViewHolder

                    event.dispatch(vh, vh.gridView.keyDispatcherState, vh)

                    return false
                }

                val isRight = DPadKeyHelper.isRightNavigationEvent(event.keyCode)
                // The right key is swallowed on key down, so the grid does not move. Its action
                // happens on key up.
                if (isRight && event.action == KeyEvent.ACTION_DOWN) {
                    return true
                }

                // In the second level, up and down are swallowed for both down and up actions, so
                // the grid selection stays put.
                if (viewModel.innerChannelNavigationActive &&
                    (DPadKeyHelper.isUpNavigationEvent(event.keyCode)).or(DPadKeyHelper.isDownNavigationEvent(event.keyCode))
                ) {
                    return true
                }

                if (event.action == KeyEvent.ACTION_UP && DPadKeyHelper.isLeftNavigationEvent(event.keyCode)) {
                    // In the second level, left is not consumed here and goes on to the grid,
                    // while right is consumed.
                    if (viewModel.innerChannelNavigationActive) return false

                    horizontalNavigationListener?.onLeft()
                    return true
                } else if (event.action == KeyEvent.ACTION_UP && isRight) {
                    if (viewModel.innerChannelNavigationActive) return true

                    horizontalNavigationListener?.onRight()
                    return true
                } else if (event.action == KeyEvent.ACTION_UP && DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                    // Without a context, the key is not consumed.
                    context?.let {
                        // Digit keys are consecutive key codes starting at KEYCODE_0
                        val number = (event.keyCode - KeyEvent.KEYCODE_0).toString()
                        ToastUtil.showRectangularDialogChangingText(number, it)

                        // Each digit restarts the 3-second timer. For example, pressing 1 and then
                        // 2 within 3 seconds cancels the first callback, shows "2", and 3 seconds
                        // later selects the position the view model reports.
                        mNumberKeyEventHandler.removeCallbacksAndMessages(null)

                        mNumberKeyEventHandler.postDelayed(
                            {
                                selectChannel(viewModel.positionFromCurrentChannelList)
                                ToastUtil.dismissDialog()
                            },
                            3000,
                        )
                    } ?: return false

                    return true
                }

                val gridView =
                    (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView

                val adapter = gridView?.adapter

                // Wrap around at the top and bottom of the list
                if (event.action == KeyEvent.ACTION_DOWN &&
                    DPadKeyHelper.isUpNavigationEvent(event.keyCode)
                ) {
                    // Example with 10 rows: pressing up at position 0 selects 9, and pressing down
                    // at 9 selects 0. If the grid has no adapter, there is no wrap.
                    if (adapter != null && gridView?.selectedPosition == 0) {
                        selectChannel(adapter.getItemCount() - 1)
                        return true
                    }
                } else if (event.action == KeyEvent.ACTION_DOWN &&
                    DPadKeyHelper.isDownNavigationEvent(event.keyCode)
                ) {
                    if (adapter != null && gridView?.selectedPosition == adapter.getItemCount() - 1) {
                        selectChannel(0)
                        return true
                    }
                }

                // Any other key falls through to the grid's normal handling.
                return false
            }
        }

    /**
     * The interceptor is active only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            mOnKeyInterceptEventListener
        )
    }

    override fun onStop() {
        super.onStop()

        // Cancels any pending number-key selection, so it cannot fire while the fragment is
        // stopped.
        mNumberKeyEventHandler.removeCallbacksAndMessages(null)

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            null
        )
    }

    /**
     * Before the grid view exists, the fragment stores the position to apply later. Otherwise the
     * grid moves at once, with a scroll extra of 0.
     */
    fun selectChannel(channelPosition: Int) {
        val gridView =
            (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView

        if (gridView == null) {
            setSelectedPosition(channelPosition)
        } else {
            gridView.setSelectedPosition(channelPosition, 0)
        }
    }
}
