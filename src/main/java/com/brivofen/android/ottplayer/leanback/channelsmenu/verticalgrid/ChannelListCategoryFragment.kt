/*
 * Shows one channel category as a single-column Leanback grid that can be embedded in a
 * BrowseSupportFragment. Creation sets up the presenters, then a delayed load reads the category's
 * channels from ChannelController, fetches now/next EPG from DBManager and fills
 * channelListCategoryAdapter with rows padded by empty ones. startTransition then attaches the
 * adapter, selects the current channel, fades the grid in and hides the loading animation. Clicks
 * play a channel or ask for a PIN; selection changes post ChannelsBottomReached on EventBus; digit
 * keys jump to a channel after a pause. Three main-thread handlers hold the delayed work, and all
 * three are cleared in onStop.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.TransitionInflater
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnItemViewSelectedListener

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.TraceHelper
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.EmptyRow
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.ChannelListPresenterSelector
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter.VerticalGridPresenterChannelList
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

class ChannelListCategoryFragment : VerticalGridSupportFragment(), BrowseSupportFragment.MainFragmentAdapterProvider {
    /**
     * Chooses what loadData reads; it must be set before the 100 ms load posted from onCreate
     * runs.
     */
    var categoryId = -1L
    private var itemSelectedListener: OnItemViewSelectedListener? = null
    private val loadHandler = Handler(Looper.getMainLooper())
    private val animationHandler = Handler(Looper.getMainLooper())
    private val mNumberKeyEventHandler = Handler(Looper.getMainLooper())
    private var imageViewProgress: ImageView? = null
    /**
     * Installed on the grid view in onStart and removed in onStop; it consumes only the key-up of
     * number keys, so all other keys keep their normal grid handling.
     */
    private val mOnKeyInterceptEventListener = BaseGridView.OnKeyInterceptListener { event ->
        if (event == null) {
            return@OnKeyInterceptListener false
        }

        if (event.action == KeyEvent.ACTION_UP) {
            if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
                val context = context ?: return@OnKeyInterceptListener false

                // Android numbers KEYCODE_0 to KEYCODE_9 as 7 to 16, so subtracting 7 gives the
                // digit, e.g. KEYCODE_5 (12) becomes "5".
                val number = event.keyCode.minus(7).toString()
                ToastUtil.showRectangularDialogChangingText(number, context)

                // Clearing the pending runnable restarts the 3 second wait on every digit, so the
                // jump happens 3 s after the last digit is pressed.
                mNumberKeyEventHandler.removeCallbacksAndMessages(null)
                mNumberKeyEventHandler.postDelayed({
                    val channelIndex = ToastUtil.selectedChannelNumber.toInt() - 1
                    selectChannel(channelIndex)
                    ToastUtil.dismissDialog()
                }, 3000)
                return@OnKeyInterceptListener true
            }
        }
        return@OnKeyInterceptListener false
    }

    /**
     * Filled by onLoadFromDBFinished and shown by the grid only after startTransition assigns it
     * to adapter.
     */
    internal var channelListCategoryAdapter: ArrayObjectAdapter = ArrayObjectAdapter()


    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> =
        BrowseSupportFragment.MainFragmentAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupAdapter()
        setOnItemViewClickedListener { _, item, _, _ ->
            if (item is ChannelItemRow) {
                val channel = ChannelController.getChannelItemByID(item.channelId)

                // A locked row opens a PIN dialog that cannot be dismissed without an answer; a
                // successful check rebinds the locked rows instead of starting playback.
                if (item.isLocked() == true && channel != null) {
                    val channelPasswordDialogFragment = ChannelPasswordDialogFragment.newInstance(channel)
                    channelPasswordDialogFragment.isCancelable = false
                    channelPasswordDialogFragment.setOnPasswordCheckListener { success ->
                        if (success) {
                            unlockRows(item)
                        }
                    }
                    channelPasswordDialogFragment.show(
                        requireFragmentManager(),
                        ""
                    )
                } else {
                    context?.let { playEpg(it, item.channelId) }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View>(R.id.browse_grid_dock).layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = resources.getDimension(R.dimen.channels_title_height).toInt()
        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            itemSelectedListener?.onItemSelected(itemViewHolder, item, rowViewHolder, row)

            // True when the selected item is one of the last two rows, e.g. with 12 rows indices
            // 10 and 11 count as bottom; an item not in the adapter gives -1 and counts as bottom
            // only when the adapter has at most one row.
            val isAtBottom =
                channelListCategoryAdapter.size() - 2 <= channelListCategoryAdapter.indexOf(item)

            EventBus.getDefault().post(
                ChannelsBottomReached(isAtBottom)
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the bottom-reached state on EventBus while this fragment is not in the
        // foreground.
        EventBus.getDefault().post(
            ChannelsBottomReached(
                false
            )
        )
    }

    fun addOnItemViewListener(listener: OnItemViewSelectedListener) {
        itemSelectedListener = listener
    }

    private fun setupAdapter() {
        val gridPresenter = VerticalGridPresenterChannelList()
        gridPresenter.numberOfColumns = 1
        setGridPresenter(gridPresenter)

        // The adapter is replaced here, so anything added before setupAdapter runs is lost.
        val presenter = ChannelListPresenterSelector(context)
        channelListCategoryAdapter = ArrayObjectAdapter(presenter)

        // Holds the grid hidden until startEntranceTransition; loading is deferred 100 ms, and a
        // stop within that time cancels the load through onStop.
        prepareEntranceTransition()
        loadHandler.postDelayed({
            loadData()
        }, 100)
    }

    internal fun startTransition() {
        // An empty adapter is never attached; the fade still runs and the loading image is hidden
        // so the screen does not stay in loading state.
        if (channelListCategoryAdapter.size() > 0) {
            adapter = channelListCategoryAdapter

            (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.post {
                selectChannel(ChannelController.currentSelectedChannelIndex)
            }

        }

        startEntranceTransition()
        hideLoadingImage()
    }

    override fun createEntranceTransition(): Any {
        return TransitionInflater.from(context).inflateTransition(R.transition.fade)
    }


    private fun loadData() {
        val selectedCategoryTitle = ChannelController.categories.find { it.categoryId == categoryId.toString()}?.name ?: ""
        val loadedChannelCategoryTraceName = "Channel List, loaded channel: $selectedCategoryTitle"
        TraceHelper.addNewTrace(loadedChannelCategoryTraceName, true)

        // The 7777777 category reads channelsForChannelMenu, categories 17, 18 and 21 load nothing
        // and go straight to startTransition, and any other id reads that category's channels.
        when (categoryId) {
            "7777777".toLong() -> {
                val channelList = ChannelController.channelsForChannelMenu
                onLoadFromDBFinished(channelList)
            }
            17L, 18L, 21L -> {
                startTransition()
            }
            else -> {
                val channelList = ChannelController.getChannelsByCategory(categoryId)
                onLoadFromDBFinished(channelList)
            }
        }

        TraceHelper.stopTrace(loadedChannelCategoryTraceName)
    }

    private fun onLoadFromDBFinished(channelList: List<ChannelItem>) {
        // The rows are built in the EPG callback, and startTransition is called only from there,
        // so the grid appears once now/next data has been looked up.
        DBManager.getInstance(BaseApplication.getAppContext()).getNowNextEpg(ServerTimeHelper.getCurrentTimeInSecconds()) { nowNextEpgMap ->
            channelList.forEach { channel ->
                val nowNextEpg = nowNextEpgMap[channel.id]
                // HD when the height part of "WIDTHxHEIGHT" is at least 720
                val isHD = channel.maxResolution?.split("x")?.let {
                    // For "1920x1080" the second part is 1080 and the row is HD; a value without
                    // "x", a non-numeric height or a null maxResolution gives 0 or null and ends
                    // as not HD.
                    val secondResolutionPart = it.getOrNull(1)?.toIntOrNull() ?: 0
                    secondResolutionPart >= 720
                } == true

                channelListCategoryAdapter.add(ChannelItemRow(channel, nowNextEpg, isHD))
            }

            // Pads the list to 11 rows with EmptyRow, e.g. 4 channels get 7 empty rows; lists of
            // 11 or more channels get none.
            while (channelListCategoryAdapter.size() <= 10) {
                channelListCategoryAdapter.add(EmptyRow())
            }
            startTransition()
        }
    }

    override fun onStart() {
        super.onStart()

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            mOnKeyInterceptEventListener
        )
    }

    override fun onStop() {
        super.onStop()

        // Dropping the pending runnables keeps the delayed load, number jump and spinner start
        // from running while the fragment is stopped.
        loadHandler.removeCallbacksAndMessages(null)
        mNumberKeyEventHandler.removeCallbacksAndMessages(null)
        animationHandler.removeCallbacksAndMessages(null)

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.setOnKeyInterceptListener(
            null
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val parentView: ViewGroup =
            super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // With attachToRoot true the progress layout is added to parentView and parentView is
        // returned, so the lookup below searches the whole fragment view.
        val view: View = LayoutInflater.from(activity).inflate(R.layout.view_progress_bar, parentView, true)
        imageViewProgress = view.findViewById(R.id.loadingAnimation)
        val animationDrawable1: AnimationDrawable = imageViewProgress?.background as AnimationDrawable
        // The spinner is shown only if loading takes longer than 400 ms; hideLoadingImage removes
        // this runnable when data arrives sooner.
        animationHandler.postDelayed({
            imageViewProgress?.visibility = View.VISIBLE
            animationDrawable1.start()
        }, 400)


        return parentView
    }


    private fun hideLoadingImage() {
        val animationDrawable1: AnimationDrawable = imageViewProgress?.background as AnimationDrawable
        animationDrawable1.stop()
        animationHandler.removeCallbacksAndMessages(null)
        imageViewProgress?.visibility = View.GONE
    }

    fun onReminderChanged(hasReminder: Boolean, epg: EPG) {
        val channelItemIndex =
            channelListCategoryAdapter.unmodifiableList<Any>().indexOfFirst {
                it is ChannelItemRow && it.channelId == epg.chan_id
            }

        if (channelItemIndex < 0) return

        val itemToUpdate =
            channelListCategoryAdapter.unmodifiableList<Any>()[channelItemIndex] as ChannelItemRow

        // Marks every EPG entry of that row whose start equals the changed program's start;
        // entries with a null start never match.
        itemToUpdate.epgList?.mapNotNull { epgItem ->
            val startDate = epgItem.start
            if (startDate != null && startDate == epg.start) {
                epgItem
            } else null
        }?.onEach {
            it.hasReminder = hasReminder
        }

        // Rebinds just the changed row so its reminder state is redrawn.
        channelListCategoryAdapter.notifyArrayItemRangeChanged(channelItemIndex, 1)
    }

    private fun getChannelPositionInList(
        channelIndex: Int,
        defaultPosition: Int
    ): Int {
        // For 7777777 the position comes from the channel's place in all visible channels,
        // otherwise from its position inside its own category.
        val isFavoritesCategory = categoryId.toString() == "7777777"
        val currentChannelCategoryId = ChannelController.getChannelCategoryId(channelIndex)

        val channelPositionInList =
            if (isFavoritesCategory) {
                val channel = ChannelController.getChannelByIndex(channelIndex)

                val channelsInCategory = ChannelController.getAllVisibleChannels()
                    .indexOf(channel)

                // Converts the 0-based list index to a 1-based position; a channel not found gives
                // -1 and so position 0.
                channelsInCategory + 1
            } else {
                ChannelController.getChannelPositionByCategory(currentChannelCategoryId, channelIndex + 1)
            }

        // A channel from another category has no meaningful position here, so the approximate
        // default from selectChannel is used instead.
        val shouldUsePositionInCategory = isFavoritesCategory || categoryId == currentChannelCategoryId

        return if (shouldUsePositionInCategory) {
            channelPositionInList
        } else {
            defaultPosition
        }
    }

    fun selectChannel(channelPosition: Int) {
        // channelPosition is 1-based; the approximate index is shifted by one to match the
        // positions getChannelPositionInList returns.
        val defaultIndex = ChannelController.getApproximateIndex(channelPosition, categoryId) + 1

        val channelIndex = channelPosition - 1
        val channelPositionInList = getChannelPositionInList(channelIndex, defaultIndex)

        (gridPresenter as? VerticalGridPresenterChannelList)?.gridViewHolder?.gridView?.let {
            // Selects on the grid view directly when it exists, otherwise through the fragment's
            // setSelectedPosition.
            it.setSelectedPosition(channelPositionInList, 0)
        } ?: setSelectedPosition(channelPositionInList)
    }

    fun unlockRows(item: ChannelItemRow) {
        // The locked rows are collected before the unlock call, so the filter sees the lock state
        // as it was before unlocking.
        val rowsToUnlock = channelListCategoryAdapter.unmodifiableList<Any>()
            .filter { (it as? ChannelItemRow)?.isLocked() == true }

        ChannelController.temporaryUnlockChannelsWithSamePin(item.channelId)

        rowsToUnlock.forEach {
            val indexToUpdate = channelListCategoryAdapter.indexOf(it)
            // Each formerly locked row is rebound so the presenter can redraw it with its new lock
            // state.
            channelListCategoryAdapter.notifyArrayItemRangeChanged(indexToUpdate, 1)
        }
    }
}
