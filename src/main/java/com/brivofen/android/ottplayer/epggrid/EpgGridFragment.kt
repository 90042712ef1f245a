/*
 * Shows a programme grid made of a vertical channel list, a matching list of programme rows and a
 * half-hour time header, all driven by DPAD keys that reach the channel list. loadGridInfo picks a
 * window of channels. getDbEpgs reads their programmes from the database on a background task,
 * pads every row with placeholder items so all rows span one shared time range, and inserts the
 * rows into epgGridInfoList and channelsDataList with notify calls to the adapters built on those
 * lists. Horizontal moves shift currentFocusTimestamp and firstShownTimestamp together and post
 * the pixel offset as HorizontalScrollEvent. Vertical moves keep currentChannelIndex,
 * currentFocusPosition and currentEpgIndex in step with the visible rows. Each selection is posted
 * as EpgSelectedEvent, and a main-thread handler moves the now line every minute.
 */
package com.brivofen.android.ottplayer.epggrid

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Row
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel
import com.brivofen.android.ottplayer.epggrid.channels.ChannelsGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridAdapter
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent
import com.brivofen.android.ottplayer.epggrid.epg.HorizontalScrollEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.epggrid.epg.UnsubscribeEvent
import com.brivofen.android.ottplayer.epggrid.time.TimeAdapter
import com.brivofen.android.ottplayer.epggrid.time.TimeRange
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.categories.EpgInfoTitleView
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.playEpg
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView

import java.util.ArrayList
import java.util.Calendar

import org.greenrobot.eventbus.EventBus


private const val CHANNELS_LOAD_OFFSET = 4
private const val INITIALLY_LOADED_CHANNELS = 8
private const val POST_GRID_MOVEMENT_DELAY = 50L
private const val TIME_VIEW_HOLDER_RANGE_MINUTES = 30 * 60
private const val SMALLEST_GAP_BETWEEN_EPGS_SECONDS = 10
private const val HORIZONTAL_GRID_MOVEMENT_MILLIS = 30 * 60 * 1000L
private const val BACKWARDS_KEY = 402
private const val FORWARD_KEY = 403


open class EpgGridFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider, KeyEvent.Callback {

  private var mainFragmentAdapter: MainFragmentAdapter? = null
  private var mInTransition = false
  private var isExpanded: Boolean = false

  /**
   * When true, confirming a programme hands its channel id and start to the launching activity's
   * pending result and finishes the activity instead of playing the programme.
   */
  var resultRequested = false

  /**
   * currentLocalChanId keeps the first non-null id assigned here, and later assignments change
   * only this field; goToChannel reassigns it before reloading the grid.
   */
  var currentChannelId: String? = null
    set(value) {
      field = value
      if (currentLocalChanId == null) {
        currentLocalChanId = value
      }
    }

  /**
   * End of the requested programme in seconds; initTime reads it together with
   * currentEpgStartTime.
   */
  var currentEpgEndTime: Long? = null

  /**
   * Start of the focused programme in seconds; as with currentChannelId, the first non-null value
   * is also kept in currentLocalStartTime. getDbEpgs's delayed pass reselects the programme that
   * contains this time.
   */
  var currentEpgStartTime: Long? = null
    set(value) {
      field = value
      if (currentLocalStartTime == null) {
        currentLocalStartTime = value
      }
    }

  private var currentLocalChanId: String? = null
  private var currentLocalStartTime: Long? = null

  /**
   * Index of the focused row in epgGridInfoList. currentFocusPosition moves with it and is
   * compared with the visible positions of the programme list, and both grow by one for each row
   * getDbEpgs inserts at the top, so the same channel stays focused.
   */
  private var currentChannelIndex = 0
  /**
   * Index of the focused programme within its row; getDbEpgs's delayed pass can leave it at -1,
   * which is why readers check it against 0.
   */
  private var currentEpgIndex = 0
  private var currentFocusPosition = 0

  private var shouldUpdateThumbnailOfLockedChannel = false

  /**
   * Focus time in milliseconds; horizontal scrolls move it in multiples of HALF_HOUR.
   */
  private var currentFocusTimestamp: Long = ServerTimeHelper.getCurrentTime()
  /**
   * Time at the left edge of the grid in milliseconds. After initTime it lies one hour before the
   * rounded focus time, and it moves together with currentFocusTimestamp and places the now line.
   */
  private var firstShownTimestamp: Long = ServerTimeHelper.getCurrentTime()

  /**
   * Channel rows shown beside the grid; it can hold rows whose programmes are still loading, so it
   * may be longer than epgGridInfoList.
   */
  internal val channelsDataList: ArrayList<ChannelGridModel> = arrayListOf()

  /**
   * Runs delayed programme selections and scroll events; onStop clears it.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Drives the once-a-minute refresh that triggerTimeHandler starts.
   */
  private val timeHandler = Handler(Looper.getMainLooper())
  /**
   * Delays the channel jump after digit keys; onDestroyView clears it.
   */
  private var selectByNumberChannelMenuHandler = Handler(Looper.getMainLooper())

  /**
   * Attached to the channel list in onStart, so every key reaching that list goes through
   * dispatchKeyEvent.
   */
  private val mOnKeyListener = View.OnKeyListener { _, _, event -> dispatchKeyEvent(event) }

  // region Constants
  companion object {
    /**
     * Durations in milliseconds of 30, 90 and 60 minutes; HALF_HOUR_IN_SEC is the same half hour
     * in seconds and is used against programme times, which are in seconds.
     */
    private const val HALF_HOUR = 1800000L
    private const val ONE_AND_HALF_HOUR = 5400000L
    private const val HOUR_IN_MILLISECONDS = 3600000L
    private const val HALF_HOUR_IN_SEC = 1800L
    private const val HALF_HOUR_IN_MINUTES = 30
    private const val ONE_HOUR = 1
    private const val PRELOAD_CHANNELS_SIZE = 4
    private const val SCROLL_DELAY = 50L
    private const val CLICK_INTERVAL_MS = 150L
    private const val CLICK_INTERVAL_SCROLL_MS = 70L
    private const val SECONDS_IN_MS = 1000
  }

  // endregion

  // region Fragment Lifecycle

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_epg, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // disable DPAD focus for the time and EPG rows
    with(requireView().findViewById<RecyclerView>(R.id.timeRecyclerView)) {
      isFocusable = false
      isFocusableInTouchMode = false
      descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    with(requireView().findViewById<RecyclerView>(R.id.epgRecyclerView)) {
      isFocusable = false
      isFocusableInTouchMode = false
      descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    // Applies the stored showDetailsEnabled value, because its setter only touches the view once
    // one exists.
    setDetailsEnabled(showDetailsEnabled)

    // Must run before loadGridInfo, because initTimeAdapter builds the first header columns from
    // the firstShownTimestamp set here.
    initTime()

      EventBus.getDefault().post(HandleClockEvent(0))
      // setup
    requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).layoutManager = LinearLayoutManager( context, LinearLayoutManager.HORIZONTAL, false)
    // The layout managers must exist before loadGridInfo, which casts the channel list's manager
    // to LinearLayoutManager and scrolls both lists.
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager = LinearLayoutManager(context)
    requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager = LinearLayoutManager(context)
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).itemAnimator = null
    requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).itemAnimator = null
    requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).itemAnimator = null

    loadGridInfo(currentChannelId)

    updateHourLine()

    Calendar.getInstance().apply {
        timeInMillis = ServerTimeHelper.getCurrentTime()
    }

    // The first tick lands on the next whole minute, and later ticks repeat every 60 seconds.
    triggerTimeHandler(getSecondsTillNextMinute())

  }

  override fun onStart() {
    super.onStart()
    // Drops the chain started in onViewCreated before starting a new one, so only one minute tick
    // is pending at a time.
    timeHandler.removeCallbacksAndMessages(null)
    triggerTimeHandler(getSecondsTillNextMinute())
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).setOnKeyListener (mOnKeyListener)
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).onFocusChangeListener = onFocusChangeListener
  }

  /**
   * Wraps a channel as a Leanback Row, so the click, long-press and key listeners receive the
   * channel of the focused programme.
   */
  class EpgRow(val channel: ChannelItem) : Row()

  // Re-selects the focused EPG when the focus of the channel list changes
  private val onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
    if (epgGridInfoList.size <= currentChannelIndex) return@OnFocusChangeListener
    val epgModel = epgGridInfoList[currentChannelIndex]

    /**
     * currentEpgIndex can be -1 after getDbEpgs's delayed pass finds no programme covering the
     * start time.
     */
    if (currentEpgIndex < 0 || epgModel.epgItem.size <= currentEpgIndex) return@OnFocusChangeListener
    selectEpg(epgModel, epgModel.epgItem[currentEpgIndex])
  }

  /**
   * Created on the first request and cached, so the browse host always gets the same adapter.
   */
  override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter ?: MainFragmentAdapter(this).also {
    mainFragmentAdapter = it
  }

  inner class MainFragmentAdapter (fragment: EpgGridFragment) : BrowseSupportFragment.MainFragmentAdapter<EpgGridFragment>(fragment) {

    override fun onTransitionStart() {
      // While this is true, canPreformClick rejects every navigation key.
      mInTransition = true
    }

    override fun onTransitionEnd() {
      // Reselects the focused programme so that EpgSelectedEvent is posted again once the host's
      // transition ends.
      mInTransition = false

      if (epgGridInfoList.size > currentChannelIndex) {
        val epgModel = epgGridInfoList[currentChannelIndex]

        if (currentEpgIndex >= 0 && epgModel.epgItem.size > currentEpgIndex) {
          selectEpg(epgModel, epgModel.epgItem[currentEpgIndex])
        }
      }
    }

    override fun setExpand (expand: Boolean) {
      super.setExpand(expand)
      // Stored for selectEpg, which reports it as hasFocus while a browse host is attached.
      isExpanded = expand
    }
  }

  /**
   * Returns milliseconds, not seconds: at second 45 it gives (60 - 45) * 1000 = 15000, which
   * triggerTimeHandler uses as its first delay.
   */
  private fun getSecondsTillNextMinute(): Long {
    return ((60 - Calendar.getInstance().get(Calendar.SECOND)) * 1000).toLong()
  }

  private fun loadGridInfo(firstChannelId: String?) {
    // show a window of channels around the requested one
    var startIndex = channelsList.indexOfFirst { channel -> channel.id == firstChannelId }
    // An unknown id starts at 0, and a start inside the last 8 channels moves back to size - 8;
    // then 4 channels before the target are shown as well. For 30 channels and a target at index
    // 28, the start becomes 22 - 4 = 18, the chunk is 18..29 and the target sits at position 10;
    // for a target at index 10 the chunk is 6..21 with the target at position 4.
    if (startIndex < 0) startIndex = 0
    if (startIndex > channelsList.size - 8) startIndex = channelsList.size - 8
    startIndex -= 4
    // With fewer than 8 channels the start goes negative above, and it is clamped to 0 here.
    if (startIndex < 0) startIndex = 0

    val endIndex = if (startIndex + 16 > channelsList.size) channelsList.size else startIndex + 16
    val chunk = channelsList.subList(startIndex, endIndex)

    // The target's position in the chunk becomes both the focused row and the initial scroll
    // position; it is 0 when the id is not found.
    val index = chunk.indexOfFirst { channel -> channel.id == firstChannelId }
    val position = if (index >= 0) index else 0

    currentFocusPosition = position
    currentChannelIndex = position

    if (view?.findViewById<RecyclerView>(R.id.timeRecyclerView) != null) {
      initTimeAdapter(requireView().findViewById(R.id.timeRecyclerView))
    }
    // Channel rows are appended to channelsDataList right away, while programme rows arrive later
    // from getDbEpgs.
    initChannelsAdapter(requireView().findViewById(R.id.channelsRecyclerView), chunk, position)
    initEpgAdapter(requireView().findViewById(R.id.epgRecyclerView), chunk, position)
  }

  /**
   * Each run posts UpdateEpgCurrentStatusEvent, moves the now line, refreshes the details panel
   * and schedules itself again 60000 ms later. The chain keeps going until onStop or onStart
   * clears timeHandler.
   */
  private fun triggerTimeHandler(delay: Long) {
    timeHandler.postDelayed({
      EventBus.getDefault().post(UpdateEpgCurrentStatusEvent())
      updateHourLine()

      if (context != null && showDetailsEnabled) {
        getSelectedEpg()?.let { populateEpgInfo(it) }
      }

      triggerTimeHandler(60000L)
    }, delay)
  }

  private fun updateHourLine() {
    // Does nothing while the fragment has no context.
    val context = context ?: return
    val currentTime = ServerTimeHelper.getCurrentTime()

    val constraintSet = ConstraintSet()
    constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent))

    // While the left edge lies in the future, for example after a page-down, the now line and its
    // label are hidden.
    if (currentTime < firstShownTimestamp) {
      constraintSet.setVisibility(com.bulsat.android.bbox.R.id.hourLineView, View.GONE)
      constraintSet.setVisibility(com.bulsat.android.bbox.R.id.currentHourTextView, View.GONE)
      requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent).setConstraintSet(constraintSet)
      return
    }

    requireView().findViewById<View>(R.id.hourLineView).visibility = View.VISIBLE
    requireView().findViewById<MontserratTextView>(R.id.currentHourTextView).visibility = View.VISIBLE

    // Pixels per minute come from the half-hour column width. With a 300 px column, minuteWidth is
    // 10, and 75 minutes after firstShownTimestamp gives a margin of 750 px. Whole minutes are
    // taken before multiplying, so the line moves once a minute.
    val minuteWidth = context.resources.getDimension(R.dimen.half_hour_width).toInt() / 30
    val margin = ((currentTime - firstShownTimestamp) / 60000 * minuteWidth).toInt()

    // keep the hour label inside the grid when the line is close to its start
    if (margin < context.resources.getDimension(R.dimen.current_hour_text_view_width) / 2) {
      constraintSet.connect(com.bulsat.android.bbox.R.id.currentHourTextView, ConstraintSet.START, R.id.timeLayout, ConstraintSet.END)
      constraintSet.clear(com.bulsat.android.bbox.R.id.currentHourTextView, ConstraintSet.END)
    } else {
      constraintSet.connect(com.bulsat.android.bbox.R.id.currentHourTextView, ConstraintSet.START, com.bulsat.android.bbox.R.id.hourLineView, ConstraintSet.START)
      constraintSet.connect(com.bulsat.android.bbox.R.id.currentHourTextView, ConstraintSet.END, com.bulsat.android.bbox.R.id.hourLineView, ConstraintSet.END)
    }

    constraintSet.setVisibility(com.bulsat.android.bbox.R.id.hourLineView, View.VISIBLE)
    constraintSet.setVisibility(com.bulsat.android.bbox.R.id.currentHourTextView, View.VISIBLE)
    constraintSet.setMargin(com.bulsat.android.bbox.R.id.hourLineView, ConstraintSet.START, margin)

    requireView().findViewById<ConstraintLayout>(R.id.epgFragmentParent).setConstraintSet(constraintSet)
    requireView().findViewById<MontserratTextView>(R.id.currentHourTextView).text = TimeUtil.formatDateHHmm(currentTime)
    requireView().findViewById<View>(R.id.hourLineView).requestLayout()
  }

  // endregion

  // region Key Handling

  // setup to handle the dpad center onClickEvent

  private var lastClickTime: Long = 0

  /**
   * Fed by the channel list's key listener. KeyEvent.dispatch first routes the event to this
   * fragment's onKeyDown, onKeyUp and onKeyLongPress with the list's dispatcher state, which lets
   * a held center key be reported as a long press. After that, release events handle digits,
   * center and guide keys, and press events handle navigation; returning false leaves the key to
   * the list.
   */
  fun dispatchKeyEvent( event: KeyEvent?): Boolean {

    if (event != null) {
      val handled = event.dispatch( this, requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).keyDispatcherState, this)

      // A release that onKeyUp's listener handled ends here; for press events the dispatch result
      // is ignored and navigation always runs below.
      if (event.action == KeyEvent.ACTION_UP) {
        if (event.isCanceled) return false
        if (handled) return handled
      }
    }

    if (event != null && event.action == KeyEvent.ACTION_UP) {
      val keyCode = event.keyCode
      // Digits are consumed on release; the channel jump happens later, in handleNumberEvent's
      // delayed task.
      if (DPadKeyHelper.isNumberKeyEvent(event.keyCode)) {
        handleNumberEvent(event)
        return true
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        handleCenterBtnClicked()
        return true
      }
      else if (keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
        // The guide and green keys close the grid through the activity's back handling.
        activity?.onBackPressed()
        return true
      }
    }

    if ( event != null && event.action == KeyEvent.ACTION_DOWN ) {

      val keyCode = event.keyCode

      if ( DPadKeyHelper.isLeftNavigationEvent(keyCode) ) {
        // A throttled press returns true, so the key is consumed instead of passed on while the
        // grid is still moving.
        if (!canPreformClick(CLICK_INTERVAL_MS)) return true

        handleLeftBtnClicked()
        return true
      } else if ( DPadKeyHelper.isRightNavigationEvent(keyCode) ) {
        if (!canPreformClick(CLICK_INTERVAL_MS)) return true

        handleRightBtnClicked()
        return true
      } else if ( DPadKeyHelper.isUpNavigationEvent(keyCode) ) {
        // Up and down return the handler's result, so false at the ends of the channel list lets
        // focus leave the grid.
        return if (!canPreformClick(CLICK_INTERVAL_SCROLL_MS)) true else handleUpBtnClicked()
      } else if ( DPadKeyHelper.isDownNavigationEvent(keyCode) ) {
        return if (!canPreformClick(CLICK_INTERVAL_SCROLL_MS)) true else handleDownBtnClicked()
      } else if (DPadKeyHelper.isPageDownNavigationEvent(keyCode)) {
        // Paging is ignored on a locked row. Otherwise the grid jumps 24 hours, trimmed by
        // validateScrollRight to the last real programme, and the programme at the new focus time
        // is selected.
        if ( epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked.invoke() ) return true

        scrollGridRight(HOUR_IN_MILLISECONDS * 24)
        selectCurrentTimeEpg(currentChannelIndex)
        return true
      } else if (DPadKeyHelper.isPageUpNavigationEvent(keyCode)) {
        if ( epgGridInfoList.isNotEmpty() && epgGridInfoList[currentChannelIndex].isLocked.invoke() ) return true

        // A backward page is limited by validateScrollLeft to the first real programme; passing
        // true drops jumps shorter than two columns.
        scrollGridLeft(HOUR_IN_MILLISECONDS * 24, true)
        selectCurrentTimeEpg(currentChannelIndex)
        return true
      }
    }

    return false
  }

  private fun handleNumberEvent(event: KeyEvent?) {
    if (null == event) return
    var number = (event.keyCode - KeyEvent.KEYCODE_0).toString()
    // Each digit is shown in a dialog, and the channel number is later read from
    // ToastUtil.selectedChannelNumber.
    context?.let { ToastUtil.showRectangularDialogChangingText(number, it) }

    // Each digit restarts the 3000 ms wait, so digits typed in quick succession lead to a single
    // jump.
    selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
    selectByNumberChannelMenuHandler.postDelayed({
      // Maps the typed channel number to an index in channelsList; an out-of-range result is
      // ignored, but the dialog is still dismissed.
      val position = ChannelController.getListPositionFromChannelPosition(ToastUtil.selectedChannelNumber.toInt(), channelsList)

      if (channelsList.isNotEmpty() && position >= 0 && position < channelsList.size) {
        goToChannel(position)
      }

      ToastUtil.dismissDialog()
    }, 3000)
  }

  /**
   * Takes an index into channelsList, not a channel number. The three lists are cleared first
   * because loadGridInfo appends header columns, channel rows and programme rows instead of
   * replacing them.
   */
  private fun goToChannel(number: Int) {
    currentChannelId = channelsList[number].id
    timeRangeList.clear()
    epgGridInfoList.clear()
    channelsDataList.clear()

    loadGridInfo(currentChannelId)
  }

  override fun onStop() {
    super.onStop()
    // Cancels pending selections and minute ticks, and detaches the key and focus listeners
    // attached in onStart.
    handler.removeCallbacksAndMessages(null)
    timeHandler.removeCallbacksAndMessages(null)
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).setOnKeyListener(null)
    requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).onFocusChangeListener = null
  }

  /**
   * Handles confirming the focused programme. A locked row that is not VOD asks for the PIN, a
   * programme that has not started toggles a reminder, and one whose valid time has passed is
   * ignored. Any other programme goes to the pending result when resultRequested is set, else to
   * onItemViewClickedListener, else it is played.
   */
  private fun handleCenterBtnClicked() {
    if (epgGridInfoList.isEmpty() || channelsList.isEmpty()) return
    if (currentChannelIndex >= epgGridInfoList.size) return
    val epgModel = epgGridInfoList[currentChannelIndex]

    var channelItem: ChannelItem? = null
    // The loop keeps the last channel whose id matches the row; channelItem stays null if none
    // matches.
    for (channel: ChannelItem in channelsList) {
      if (channel.id == epgModel.chanId) {
        channelItem = channel
      }
    }
    val isLocked = epgModel.gridVisibleIsLocked
    // Rows with access 0 count as VOD and skip the PIN check.
    val isVOD = epgModel.access == 0

    val epg = getSelectedEpg() ?: return

    if (isLocked && !isVOD) {
      with(ChannelPasswordDialogFragment.newInstance(channelItem)) {
        isCancelable = false
        setOnPasswordCheckListener { granted ->
          if (granted) {
            // On a granted PIN, the channels that share the PIN are unlocked for now, the details
            // panel is refreshed and UnlockChannelEvent is posted for the channel.
            shouldUpdateThumbnailOfLockedChannel = true
            ChannelController.temporaryUnlockChannelsWithSamePin(channelItem?.id)
            populateEpgInfo(epg)
            channelItem?.let {
              EventBus.getDefault().post(UnlockChannelEvent(it))
            }
          }
        }
        show(this@EpgGridFragment.requireFragmentManager(), "")
      }

      return
    }

    //region Reminder handling

    val currentEpoch = ServerTimeHelper.getCurrentTimeInSecconds()

    // Programme times are in seconds, like getCurrentTimeInSecconds. A start after now sends the
    // click to ReminderHelper, with actions that set or clear the reminder flag.
    if (epg.start > currentEpoch) {
      activity?.let {
        ReminderHelper.handleReminderClick(
          epg,
          it,
          ReminderSetAction(epg),
          ReminderCancelAction(epg)
        )
      }
      return
    }

    if (epg.valid < currentEpoch) return

    //endregion

    context?.let {
      if (resultRequested) {
        setActivityResultAndFinish(epg.chan_id, epg.start)
      } else {
        if (onItemViewClickedListener != null) {
          onItemViewClickedListener?.onItemClicked(null, epg, null, EpgRow(epgGridInfoList[currentChannelIndex].channel))
        } else {
          playEpg(it, epg.chan_id, epg.start)
        }
      }
    }
  }

  // Delivers the selected channel and start time through the pending result and finishes the activity
  private fun setActivityResultAndFinish(chanId: String?, start: Long? = null): FragmentActivity? = activity?.apply {
    // Runs on the host activity and returns it; when the fragment is detached nothing happens and
    // null is returned. finish is called whether or not a pending result was found.
    val extras = this.intent.extras
    var loadingActivityPendingResult: PendingIntent? = null

    // check if extras aren't null
    if (extras != null) {
      // get the object from the extras
      val pendingResultObj = extras["com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_PENDING_RESULT" ]

      // validate if the object is a pending intent
      if (pendingResultObj is PendingIntent) {
        // if so cast to a pending intent
        loadingActivityPendingResult = pendingResultObj
      }
    }

    // The result carries chan_id and start as extras, and start is null when the caller passes
    // none.
    if (loadingActivityPendingResult != null) {
      val intentResult = Intent()
      intentResult.putExtra("chan_id", chanId)
      intentResult.putExtra("start", start)

      // deliver the result through the pending intent
      loadingActivityPendingResult.send(context, Activity.RESULT_OK, intentResult)
    }

    // now close the activity
    finish()
  }

  /**
   * Moves focus one row down. It returns false only on the last channel row, which lets focus
   * leave the grid. If the next row's programmes are not loaded yet, selectCurrentTimeEpg fails
   * and the press is consumed without moving.
   */
  private fun handleDownBtnClicked(): Boolean {

    shouldUpdateThumbnailOfLockedChannel = false

    val linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager
    val lastVisibleItem: Int = linearLayoutManager.findLastCompletelyVisibleItemPosition()

    if (currentFocusPosition < channelsDataList.size - 1) {
      if (selectCurrentTimeEpg(currentChannelIndex + 1)) {

        currentChannelIndex += 1

        // Near the bottom of the visible rows the back hint slides out of view.
        if (currentFocusPosition >= lastVisibleItem - 1) {
          handleBackVisibility(false)
        }

        // At the last fully visible row, both lists scroll so the focused row stays in view, and
        // the channels after the last loaded one are requested.
        if (currentFocusPosition >= lastVisibleItem && lastVisibleItem < channelsDataList.size - 1) {
          requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).scrollToPosition(currentChannelIndex)
          requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).scrollToPosition(currentChannelIndex)

          // The last loaded channel is found by channel number. For a match at index 21 of 30
          // channels, channels 22 to 25 are loaded; for a match at index 27, only 28 and 29 are.
          val index = channelsList.indexOfFirst { channel ->
            channel.channelNumber == channelsDataList.last().channelNumber
          }

          if (index + 1 < channelsList.size) {
            val listToLoad = if (index + 1 + PRELOAD_CHANNELS_SIZE > channelsList.size) {
              channelsList.subList(
                index + 1,
                channelsList.size
              )
            } else {
              channelsList.subList(index + 1, index + 1 + PRELOAD_CHANNELS_SIZE)
            }

            // Programme rows are appended later by getDbEpgs, while the channel rows are added
            // now, so channelsDataList runs ahead until the load finishes.
            getDbEpgs(requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).adapter , listToLoad)
            for (channel in listToLoad) {
              channelsDataList.add(ChannelGridModel(channel.channelNumber, channel))
            }
          }
        }
        currentFocusPosition += 1
      }
      return true
    }
    return false
  }

  /**
   * Moves focus one row up, mirroring handleDownBtnClicked. It returns false at the very top, when
   * row 0 is focused and fully visible, so focus can leave the grid; a failed selection still
   * consumes the press.
   */
  private fun handleUpBtnClicked(): Boolean {
    val linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.epgRecyclerView).layoutManager as LinearLayoutManager
    val firstVisibleItem: Int = linearLayoutManager.findFirstCompletelyVisibleItemPosition()

    shouldUpdateThumbnailOfLockedChannel = false

    // Two rows from the top, up to PRELOAD_CHANNELS_SIZE earlier channels are loaded and inserted
    // above. getDbEpgs then shifts currentChannelIndex and currentFocusPosition, so the focused
    // channel does not change.
    if (currentFocusPosition == 2 && hasPreviousChannels()) {
      val index = channelsList.indexOfFirst { channel ->
        channel.id == epgGridInfoList[0].chanId
      }
      preloadChannels(index, requireView().findViewById<RecyclerView>(R.id.epgRecyclerView))
    }

    if (currentChannelIndex != 0 && !(firstVisibleItem == 0 && currentFocusPosition == 0)) {
      if (selectCurrentTimeEpg(currentChannelIndex - 1)) {

        currentChannelIndex -= 1

        if (currentFocusPosition < linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1) {
          // Moving up brings the back hint back into view.
          handleBackVisibility(true)
        }

        if (currentFocusPosition <= firstVisibleItem && linearLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
          val linearLayoutManagerChannels = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).layoutManager as LinearLayoutManager
          // The channel list can hold more rows than the programme list while loads are pending,
          // and the difference keeps the channel list aligned with the programme row being
          // scrolled to.
          val numberOfItems = linearLayoutManagerChannels.itemCount - linearLayoutManager.itemCount
          linearLayoutManagerChannels.scrollToPositionWithOffset(currentChannelIndex + numberOfItems, 0)
          linearLayoutManager.scrollToPosition(currentChannelIndex)
        }

        currentFocusPosition -= 1
      } else return true
    } else return false

    return true
  }

  private fun hasPreviousChannels(): Boolean {
    // True when the first loaded row is not the first visible channel, meaning there are earlier
    // channels left to preload.
    return channelsList.isNotEmpty() && epgGridInfoList.isNotEmpty() && (channelsList[0].id != epgGridInfoList[0].chanId)
  }

  /**
   * Selects, in the given row, the first programme whose stop is at or after the focus time. With
   * focus at 20:00 and items 19:00–19:45 and 19:45–20:30, the second is chosen; if every item ends
   * earlier, the first item is used. Returns false only when the row is not loaded, and true for
   * an empty row without selecting anything.
   */
  private fun selectCurrentTimeEpg( channelIndex: Int ): Boolean {
    if (channelIndex >= epgGridInfoList.size || epgGridInfoList.isEmpty()) return false
    val epgModel = epgGridInfoList[channelIndex]

    if (epgModel.epgItem.isEmpty()) return true

    val currentEpgIndex = epgModel.epgItem.indexOfFirst {
      epg -> epg.stop * SECONDS_IN_MS  >= currentFocusTimestamp
    }

    val epg = epgModel.epgItem[if (currentEpgIndex < 0) 0 else currentEpgIndex]
    this.currentEpgIndex = if (currentEpgIndex < 0) 0 else currentEpgIndex
    currentEpgStartTime = epg.start
    if (currentEpgStartTime != null) {
      // The selection is posted SCROLL_DELAY later, so it runs after the scroll calls the callers
      // make in the same key press.
      handler.postDelayed({
        selectEpg(epgModel, epg)
      }, SCROLL_DELAY)
    }

    return true
  }

  /**
   * Moves right through the row in half-hour steps. Nothing happens when the next item is marked
   * isGenerated, such as the placeholders added at both ends of each row.
   */
  private fun handleRightBtnClicked() {
    if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
      val epgItems = epgGridInfoList[currentChannelIndex].epgItem
      if (epgItems.isEmpty()) return

      // Clamps the index, which moveFocusRight and moveFocusLeft can push past the ends of the
      // row.
      if (currentEpgIndex < 0) currentEpgIndex = 0
      if (currentEpgIndex >= epgItems.size) currentEpgIndex = epgItems.size - 1

      val currentEpg  = epgItems[currentEpgIndex]
      val nextEpg = if ( currentEpgIndex  + 1 < epgItems.size ) epgItems[currentEpgIndex + 1 ] else currentEpg
      // Focus time after one half-hour step. With focus at 20:00 (so 20:30 here), a current
      // programme ending 21:00 only scrolls the grid. If the current programme ends 20:15, a next
      // one ending 20:25 gets focus without a scroll, and a next one ending 21:00 gets focus and a
      // scroll.
      val currentTime = currentFocusTimestamp + HALF_HOUR

      if (!nextEpg.isGenerated) {
        if ( currentEpg.stop * SECONDS_IN_MS >= currentTime ) {
          scrollGridRight ( scrollCandidate = HALF_HOUR )
        } else if ( nextEpg.stop * SECONDS_IN_MS <= currentTime) {
          moveFocusRight( epgGridInfoList[ currentChannelIndex ], nextEpg )
        } else {
          scrollGridRight( scrollCandidate = HALF_HOUR )
          moveFocusRight( epgGridInfoList[ currentChannelIndex ], nextEpg)
        }
      }
    }
  }

  /**
   * Selects the neighbour first, then records its start and index; the index is not bounded here.
   */
  private fun moveFocusRight(epgModel: EpgModel, nextSelectedEpg: EPG) {
    selectEpg( epgModel, nextSelectedEpg )
    currentEpgStartTime = nextSelectedEpg.start
    currentEpgIndex++
  }

  /**
   * Same as moveFocusRight in the other direction, with the index floored at 0.
   */
  private fun moveFocusLeft(epgModel: EpgModel, previousSelectedEpg: EPG) {
    selectEpg( epgModel, previousSelectedEpg )
    currentEpgStartTime = previousSelectedEpg.start
    currentEpgIndex--

    if (currentEpgIndex < 0) currentEpgIndex = 0
  }

  /**
   * Scrolls forward by the validated amount in whole half-hour columns; an untrimmed 24-hour page
   * gives 48 columns. The focus time, the left edge and every row's startTime move together, and
   * the header scrolls by the pixel width. Then HorizontalScrollEvent is posted with the offset,
   * the new left edge and a flag that is true for more than one column.
   */
  private fun scrollGridRight ( scrollCandidate: Long) {
    // validateScrollRight reads the focused row, so nothing happens until that row is loaded.
    if (currentChannelIndex >= epgGridInfoList.size) return
    val timeToScroll = validateScrollRight( scrollCandidate )
    // Integer division drops any part of a half hour.
    val offset = (timeToScroll / HALF_HOUR).toInt()

    currentFocusTimestamp += timeToScroll
    firstShownTimestamp += timeToScroll

    epgGridInfoList.forEach {
      it.startTime = it.startTime + timeToScroll
    }

    updateHourLine()

    context?.let {
      val offsetScroll = it.resources.getDimension(R.dimen.half_hour_width).toInt() * offset
      requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).scrollBy(offsetScroll, 0)

      val longScroll = offset > 1

      EventBus.getDefault().post(HorizontalScrollEvent(offsetScroll, firstShownTimestamp, longScroll))
    }
  }

  /**
   * Mirror of handleRightBtnClicked. With focus at 20:00 (so 19:30 here), a current programme
   * starting 19:00 only scrolls back, a previous one starting after 19:30 gets focus without a
   * scroll, and otherwise both happen. A placeholder before the current item stops the move.
   */
  private fun handleLeftBtnClicked() {

    if (currentChannelIndex >= epgGridInfoList.size) return

    if (currentEpgIndex < 0 ) currentEpgIndex = 0

    if (epgGridInfoList.isEmpty() || epgGridInfoList[currentChannelIndex].epgItem.isEmpty()) return

    if (currentEpgIndex >= epgGridInfoList[currentChannelIndex].epgItem.size) currentEpgIndex = epgGridInfoList[currentChannelIndex].epgItem.size - 1
    val currentEpg = epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
    val previousEpg = if ( currentEpgIndex == 0 ) currentEpg else epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex - 1]
    val currentTime = currentFocusTimestamp - HALF_HOUR

    if (!previousEpg.isGenerated) {
      if ( currentEpg.start * SECONDS_IN_MS < currentTime ) {
        scrollGridLeft ( scrollCandidate = HALF_HOUR )
      } else if ( previousEpg.start * SECONDS_IN_MS > currentTime) {
        moveFocusLeft( epgGridInfoList[ currentChannelIndex ], previousEpg )
      } else {
        scrollGridLeft(scrollCandidate = HALF_HOUR)
        moveFocusLeft( epgGridInfoList[ currentChannelIndex ], previousEpg)
      }
    }
  }

  private fun scrollGridLeft ( scrollCandidate: Long, longScroll: Boolean = false) {
    if (epgGridInfoList.isEmpty()) return

    val timeToScroll = validateScrollLeft( scrollCandidate, longScroll )

    // Unlike scrollGridRight, this gives up when the validated amount is under half an hour, which
    // covers the 0 that validateScrollLeft returns at the start of the data.
    if (timeToScroll < HALF_HOUR ) return

    val offset = (timeToScroll / HALF_HOUR).toInt()

    currentFocusTimestamp -= timeToScroll
    firstShownTimestamp -= timeToScroll

    epgGridInfoList.forEach {
      it.startTime = it.startTime - timeToScroll
    }

    updateHourLine()

    context?.let {
      val offsetScroll = it.resources.getDimension(R.dimen.half_hour_width).toInt() * offset
      requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).scrollBy(-offsetScroll, 0)

      val longScroll = offset > 1
      // The event always goes through handler, SCROLL_DELAY later for jumps of more than one
      // column and at once otherwise.
      val timeOffset = if (longScroll) SCROLL_DELAY else 0L

      handler.postDelayed({
        EventBus.getDefault().post(HorizontalScrollEvent(-offsetScroll, firstShownTimestamp, longScroll))
      }, timeOffset)
    }
  }

  /**
   * Limits a backward scroll to the first real programme of the focused row. Example: left edge
   * 18:00, focus 19:00, first real start 16:00 and a 24-hour request; the target falls before
   * 16:00, so offset = 2 h / 30 min = 4 and 2 hours are returned. A first start between the left
   * edge and half an hour before the focus still allows one column. A first start after focus
   * minus 30 minutes gives 0, and a long scroll under two columns also becomes 0.
   */
  private fun validateScrollLeft ( scroll: Long, longScroll: Boolean ): Long {
    val scrollTo = firstShownTimestamp - scroll
    // Falls back to the current time when the row has only placeholders; programme times are in
    // seconds and grid times in milliseconds.
    val firstEpgStart = epgGridInfoList[ currentChannelIndex ].epgItem.firstOrNull { !it.isGenerated }?.start ?: ServerTimeHelper.getCurrentTimeInSecconds()

    if (firstEpgStart * SECONDS_IN_MS > scrollTo) {

      var offset = (firstShownTimestamp - (firstEpgStart * SECONDS_IN_MS)) / HALF_HOUR
      if ( offset <= 0 ) offset = 1
      if ( (firstEpgStart * SECONDS_IN_MS) > ( currentFocusTimestamp - HALF_HOUR )) offset = 0
      if ( longScroll && offset < 2 ) offset = 0

      return offset * HALF_HOUR
    }

    return scroll
  }

  /**
   * Limits a forward scroll so that the last real programme's start lands 90 minutes after the new
   * left edge. Example: left edge 18:00, last real programme 22:00–23:00 and a 24-hour request;
   * the target passes 23:00, so offset = (22:00 - 19:30) / 30 min = 5 and 2.5 hours are returned.
   * Requests that stay before the last programme's end pass unchanged.
   */
  private fun validateScrollRight ( scroll: Long ): Long {
    val scrollTo = firstShownTimestamp + scroll
    val lastEpgEnd = epgGridInfoList[ currentChannelIndex ].epgItem.findLast { !it.isGenerated }?.stop ?: ServerTimeHelper.getCurrentTimeInSecconds()
    val lastEpgStart = epgGridInfoList[ currentChannelIndex ].epgItem.findLast { !it.isGenerated }?.start ?: ServerTimeHelper.getCurrentTimeInSecconds()

    if (lastEpgEnd * SECONDS_IN_MS < scrollTo ) {

      val offset = ((lastEpgStart * SECONDS_IN_MS ) - (firstShownTimestamp + ONE_AND_HALF_HOUR)) / HALF_HOUR

      return offset * HALF_HOUR
    }

    return scroll
  }

  // endregion

  // region Data handling

  private val channelsList: MutableList<ChannelItem> = ChannelController.getAllVisibleChannels()

  /**
   * Appends to channelsDataList instead of replacing it, so a reload must clear the list first, as
   * goToChannel does; the target channel then opens at the top.
   */
  private fun initChannelsAdapter( channelsRecyclerView: RecyclerView, channelsList: List<ChannelItem>, position: Int ) {
    channelsDataList.addAll(channelsList.map { ChannelGridModel( it.channelNumber , it ) })
    channelsRecyclerView.adapter = ChannelsGridAdapter( channelsDataList )

    (channelsRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
  }

  /**
   * The adapter starts on epgGridInfoList, which may still be empty; getDbEpgs fills it, and its
   * callback scrolls to the target row once more than one row exists.
   */
  private fun initEpgAdapter( epgRecycler: RecyclerView, channelsList: List<ChannelItem>, position: Int ) {
    epgRecycler.adapter = EpgGridAdapter( epgGridInfoList )

    getDbEpgs( epgRecycler.adapter, channelsList, false ) {
      val itemCount = epgRecycler.adapter!!.itemCount

      //start at the item you actually need
      if (itemCount > 1) epgRecycler.scrollToPosition(position)
    }
  }

  /**
   * Header columns, one per half hour, with start times in milliseconds.
   */
  private val timeRangeList: ArrayList<TimeRange> = arrayListOf()
  /**
   * One EpgModel per loaded channel, in channel order; rows that preloads insert at the top keep
   * that order.
   */
  private val epgGridInfoList: ArrayList<EpgModel> = arrayListOf()

  /**
   * Earliest start and latest stop over all loaded rows, in seconds, where 0 means nothing has
   * loaded yet. Every row is padded with placeholders to span this range.
   */
  private var firstEpgStartTime: Long = 0
  private var lastEpgEndtTime: Long = 0

  /**
   * Loads up to PRELOAD_CHANNELS_SIZE channels just before the given channelsList index. The chunk
   * is reversed because getDbEpgs inserts each row at position 0: for index 10 it loads 9, 8, 7
   * and 6, which end up in the order 6, 7, 8, 9.
   */
  private fun preloadChannels(currentChannelIndex: Int, epgRecycler: RecyclerView) {
    val temp = currentChannelIndex - PRELOAD_CHANNELS_SIZE

    val indexStart = if (temp < 0) 0 else temp
    val indexEnd = currentChannelIndex

    val chunk = channelsList.subList(indexStart, indexEnd).asReversed()
    getDbEpgs(epgRecycler.adapter, chunk, true) {
      for (channel in chunk) {
        // When the chunk contains currentChannelId, the now line is placed again.
        if (channel.id == currentChannelId) updateHourLine()
      }
    }
  }

  /**
   * Reads the chunk's programmes off the main thread, prepares them there, then adds one row per
   * channel with data on the main thread. With loadInTheBeginning, rows go to the top and the
   * focus counters shift; otherwise rows are appended. onLoadFinished runs after all rows are
   * added, and a selection pass follows SCROLL_DELAY later.
   */
  private fun getDbEpgs(adapter: RecyclerView.Adapter<*>?, chunk: List<ChannelItem>, loadInTheBeginning: Boolean = false, onLoadFinished: (() -> Unit)? = null) {
    object : AsyncTask<Void, Void, Map<String, List<EpgDbModel>?>?>() {
      override fun doInBackground(vararg params: Void?): Map<String, List<EpgDbModel>?>? {
        return context?.let {
            val channels = chunk
            val fragment = this@EpgGridFragment
            val currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds()
            val db: IDBManager = DBManager.getInstance(it)

            // pull the epgs from the db
            @Suppress("UNCHECKED_CAST")
            val epgsForChannels: Map<String, ArrayList<EpgDbModel>> = db.getSortedEpgsAcs(channels.mapNotNull { channel -> channel.id }.toMutableList(), currentTimeInSecconds) as Map<String, ArrayList<EpgDbModel>>

            // When the fragment is neither added nor attached to an activity, an empty map comes
            // back and onPostExecute adds nothing.
            if(!fragment.isAdded && fragment.activity == null) return@let hashMapOf<String, ArrayList<EpgDbModel>>()

            // drop the expired epgs of live only channels
            for (chan in channels) {
              // Only live-only channels lose programmes whose valid time is before now.
              if (!chan.isLiveOnly) continue

              val epgItems = epgsForChannels[chan.id]

              epgItems?.removeAll { epg -> epg.valid < currentTimeInSecconds }
            }

            // fill the gaps between consecutive epgs
            epgsForChannels.forEach { (_, value) ->
              if (value.size > 1) {
                var index = 1
                while (index < value.size) {
                  val previousEpg = value[index - 1]
                  val currentEpg = value[index]

                  // A gap of more than 10 seconds between consecutive programmes gets a no-info
                  // filler built from the previous stop and the current start. Example: a previous
                  // stop of 1000 and a next start of 1600 insert a filler at index. The index then
                  // moves onto the next programme, whose gap to the filler is 0, so each gap is
                  // filled once.
                  if (currentEpg.start - previousEpg.stop > 10) {
                    val generatedEpg = EpgDbModel(
                      currentEpg.start,
                      "",
                      fragment.context?.applicationContext?.getString(R.string.no_info),
                      previousEpg.stop,
                      previousEpg.channelName,
                      previousEpg.channelId,
                      null,
                      previousEpg.valid,
                      null, null, null, null, null, null, null, null, null, null, null, null, null
                    )
                    value.add(index, generatedEpg)
                  }
                  index++
                }
              }
            }

            epgsForChannels
          } ?: kotlin.run { emptyMap() }
      }

      override fun onPostExecute(result: Map<String, List<EpgDbModel>?>?) {
        super.onPostExecute(result)

        result?.let {
          // Results that arrive after the fragment has left its activity are dropped.
          if (activity != null && isAdded) {
            if (it.isEmpty()) return

            for (epgChannel in chunk) {
              val id = epgChannel.id ?: continue
              // A channel without an id, or with no list in the result, gets no row.
              val epgIn = it[id] ?: continue
              val epgItemsList = mapEpgDbModel(epgIn).toMutableList()

              // the first and last epg start and end define the overall grid time range
              if ( epgItemsList.isNotEmpty() ) {
                val firstEpg = epgItemsList.first()
                val lastEpg = epgItemsList.last()

                // Each row gets one-hour placeholders at both ends before the range is measured,
                // so the shared range includes them.
                addGeneratedEpgs(firstEpg, epgItemsList, lastEpg)

                val tempStart: Long = firstEpg.start
                var shouldAdjust = false

                // A range wider than before re-pads every existing row and extends the header.
                if ( firstEpgStartTime == 0L || firstEpgStartTime > tempStart ) {
                  firstEpgStartTime = tempStart
                  shouldAdjust = true
                }

                val tempEnd: Long = lastEpg.stop
                if (tempEnd > lastEpgEndtTime) {
                  lastEpgEndtTime = tempEnd
                  shouldAdjust = true
                }

                if (shouldAdjust) {
                  ensureEqualTimeRange(epgGridInfoList, firstEpgStartTime, lastEpgEndtTime)
                  ensureTimeRanges( firstEpgStartTime, lastEpgEndtTime )
                }
              }

              // The new row is padded to the shared range, which may just have grown.
              addMissingTimeRange( epgItemsList, firstEpgStartTime, lastEpgEndtTime )
              ensureTimeRanges( firstEpgStartTime, lastEpgEndtTime )

              if (loadInTheBeginning) {
                // A top insert adds the channel row too and moves the focus counters down by one.
                // The isLocked lambda reads the channel on each call, so a later unlock changes
                // what the row reports.
                epgGridInfoList.add(0, EpgModel(epgItemsList, firstShownTimestamp, id, { !epgChannel.shouldChannelGridEpgBeVisible() }, epgChannel.access ?: 0, epgChannel))
                adapter?.notifyItemInserted(0)
                channelsDataList.add(0, ChannelGridModel(epgChannel.channelNumber, epgChannel))
                requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView).adapter?.notifyItemInserted(0)

                // update nav trackers
                currentFocusPosition += 1
                currentChannelIndex += 1
              } else {
                epgGridInfoList.add( EpgModel(epgItemsList, firstShownTimestamp, id, { !epgChannel.shouldChannelGridEpgBeVisible() }, epgChannel.access ?: 0, epgChannel) )
                adapter?.notifyItemInserted( epgGridInfoList.size - 1)
              }

              // For the current channel, focus goes to the programme marked isCurrent, or to the
              // first item if none is.
              if ( id == currentChannelId ?: "" ) {
                currentEpgIndex = epgItemsList.indexOfFirst { epg -> epg.isCurrent }
                if (currentEpgIndex < 0) currentEpgIndex = 0
              }
            }

            onLoadFinished?.invoke()

            // currentEpgStartTime is in seconds, and the fallback converts the focus time from
            // milliseconds.
            val startTime = currentEpgStartTime ?: currentFocusTimestamp / 1000

            // After SCROLL_DELAY, the programme in the focused row that covers startTime is
            // selected; if none covers it, currentEpgIndex stays -1 and nothing is selected.
            handler.postDelayed({
              if (currentChannelIndex >= 0 && epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size) {
                val epgModel = epgGridInfoList[currentChannelIndex]

                if (epgModel.epgItem.isEmpty()) return@postDelayed

                currentEpgIndex = epgModel.epgItem
                  .indexOfFirst { it.start <= startTime && startTime < it.stop }

                if (currentEpgIndex < 0) return@postDelayed

                selectEpg(epgModel, epgModel.epgItem[currentEpgIndex])
              }
            }, SCROLL_DELAY)
          }
        }
      }
    }.execute()
  }

  /**
   * Adds a one-hour placeholder marked isGenerated before the first programme and another after
   * the last: a row running 18:00–22:00 becomes 17:00–23:00.
   */
  private fun addGeneratedEpgs(
    firstEpg: EPG,
    epgItemsList: MutableList<EPG>,
    lastEpg: EPG,
  ) {
    // In seconds, like programme times.
    val duration = 3600L

    // first gen epg
    val genEpg = EPG(
      firstEpg.start,
      "",
      getString(R.string.no_program_string),
      firstEpg.start - duration,
      firstEpg.chan_name,
      firstEpg.chan_id,
      null,
      null
    )
    genEpg.isGenerated = true
    epgItemsList.add(0, genEpg)

    // last gen epg
    val lastGenEpg = EPG(
      lastEpg.stop + duration,
      "",
      getString(R.string.no_program_string),
      lastEpg.stop,
      firstEpg.chan_name,
      firstEpg.chan_id,
      null,
      null
    )
    lastGenEpg.isGenerated = true
    epgItemsList.add(lastGenEpg)
  }

  /**
   * Grows the header until it covers the range, whose bounds are in seconds. Columns are prepended
   * in half-hour steps, and the loop runs size + 1 times. Example: a first column at 18:00 and an
   * earliest start of 16:40 give size = 4800 / 1800 + 1 = 3, so 17:30, 17:00, 16:30 and 16:00 are
   * inserted.
   */
  private fun ensureTimeRanges( firstEpgStartTime: Long, lastEpgEndTime: Long ) {

    // A first start of 0 means no row has had programmes yet: there is no range to reach.
    if (timeRangeList.isEmpty() || firstEpgStartTime == 0L) return

    val first = timeRangeList.first().startTime / SECONDS_IN_MS  // to seconds
    val last = timeRangeList.last().startTime / SECONDS_IN_MS

    val cal = Calendar.getInstance()

    if (firstEpgStartTime < first) {
      cal.apply {
        timeInMillis = first * SECONDS_IN_MS.toLong()
        add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES * -1)
      }

      val size = ((first - firstEpgStartTime) / HALF_HOUR_IN_SEC) + 1

      for (i in 0..size) {
        timeRangeList.add(0, TimeRange( startTime = cal.timeInMillis ))
        cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES * -1)
      }

      requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter?.notifyItemRangeInserted(0, (size + 1).toInt())
    }

    // Columns are appended only when the end lies more than half an hour past the last column's
    // start. Example: a last column at 20:00 and an end of 22:10 give size = 7800 / 1800 + 1 = 5,
    // so six columns from 20:30 to 23:00 are added.
    if (lastEpgEndTime > last + HALF_HOUR_IN_SEC) {
      cal.apply {
        timeInMillis = last * SECONDS_IN_MS
        add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)
      }

      val size = ((lastEpgEndTime - last) / HALF_HOUR_IN_SEC) + 1
      val startPosition = timeRangeList.size - 1

      for (i in 0..size) {
        timeRangeList.add(TimeRange( startTime = cal.timeInMillis ))
        cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)
      }

      requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).adapter?.notifyItemRangeInserted(startPosition + 1, (size + 1).toInt())
    }
  }

  /**
   * Pads every non-empty row to the shared range; it runs whenever a new load widens the range.
   */
  private fun ensureEqualTimeRange(
    epgInfo: ArrayList<EpgModel>,
    firstEpgStartTime: Long,
    lastEpgEndtTime: Long
  ) {
    epgInfo
      .map { it.epgItem }
      .filter { it.isNotEmpty() }
      .forEach { addMissingTimeRange( it , firstEpgStartTime, lastEpgEndtTime) }
  }

  /**
   * Makes a row start at firstEpgStartTime and end at lastEpgEndtTime, both in seconds. A
   * placeholder at an edge is stretched, while a real programme at an edge gets a new placeholder
   * beside it. Example: for the range 16:00–23:00 and a row 17:00–23:00 whose first item is a
   * placeholder, that item now starts at 16:00.
   */
  private fun addMissingTimeRange( newEpgsList: MutableList<EPG>, firstEpgStartTime: Long, lastEpgEndtTime: Long ) {
    if (newEpgsList.isEmpty()) return

    val firstEpg = newEpgsList.first()
    val lastEpg = newEpgsList.last()

    if ( firstEpg.start > firstEpgStartTime ) {

      if (firstEpg.isGenerated) {
        firstEpg.start = firstEpgStartTime
      } else {
        val epg = EPG(
          firstEpg.start,
          "",
          getString(R.string.no_program_string),
          firstEpgStartTime,
          firstEpg.chan_name,
          firstEpg.chan_id,
          null,
          null
        )
        epg.isGenerated = true

        newEpgsList.add(0, epg)
      }
    }

    if (lastEpg.stop < lastEpgEndtTime) {

      if (lastEpg.isGenerated) {
        lastEpg.stop = lastEpgEndtTime
      } else {
        val epg = EPG(
          lastEpgEndtTime,
          "",
          getString(R.string.no_program_string),
          lastEpg.stop,
          lastEpg.chan_name,
          lastEpg.chan_id,
          null,
          null
        )

        epg.isGenerated = true

        newEpgsList.add(epg)
      }
    }
  }

  /**
   * Seeds the header with five half-hour columns from firstShownTimestamp, 2.5 hours in all;
   * ensureTimeRanges extends it later and does nothing while it is empty.
   */
  private fun initTimeAdapter(timeRecyclerView: RecyclerView) {
    val cal = Calendar.getInstance()

    cal.apply {
      timeInMillis = firstShownTimestamp
    }

    timeRangeList.add(TimeRange(startTime = cal.timeInMillis))
    cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)

    timeRangeList.add(TimeRange(startTime = cal.timeInMillis))
    cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)

    timeRangeList.add(TimeRange(startTime = cal.timeInMillis))
    cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)

    timeRangeList.add(TimeRange(startTime = cal.timeInMillis))
    cal.add(Calendar.MINUTE, HALF_HOUR_IN_MINUTES)

    timeRangeList.add(TimeRange(startTime = cal.timeInMillis))

    timeRecyclerView.adapter = TimeAdapter( timeRangeList )
  }

  /**
   * If the supplied programme is not on air by the device clock, focus moves to its start;
   * otherwise focus stays at the current server time.
   */
  private fun initTime() {

    val cal = Calendar.getInstance()

    if (currentEpgStartTime != null && currentEpgEndTime != null) {
      val startValid = currentEpgStartTime!! < System.currentTimeMillis() / SECONDS_IN_MS
      val endValid = currentEpgEndTime!! > System.currentTimeMillis() / SECONDS_IN_MS
      if (!(startValid && endValid)) {
        currentFocusTimestamp = currentEpgStartTime!! * SECONDS_IN_MS
      }
    }

    // round the focus time down to the half hour and show the grid from one hour before it
    cal.apply {
      timeInMillis = currentFocusTimestamp
    }
    roundCalendarMinutes(cal)
    currentFocusTimestamp = cal.timeInMillis
    cal.add(Calendar.HOUR_OF_DAY, -ONE_HOUR)

    // Example: a focus at 20:47 becomes 20:30, and the left edge becomes 19:30.
    firstShownTimestamp = cal.timeInMillis

  }

  /**
   * Subtracts the minute modulo 30, so minute 47 becomes 30 and minute 12 becomes 0; seconds and
   * milliseconds are left as they are.
   */
  private fun roundCalendarMinutes(cal: Calendar) {
    cal.add(Calendar.MINUTE, -(cal.get(Calendar.MINUTE) % HALF_HOUR_IN_MINUTES))
  }

  private fun populateEpgInfo(epg: EPG) {
    val epgInfoTitleView = requireView().findViewById<EpgInfoTitleView>(R.id.details)
    epgInfoTitleView.setEPG(epg)
  }

  /**
   * Sets the date label, posts EpgSelectedEvent and fills the details panel when it is enabled.
   * hasFocus is the host's expand state while a browse host is attached; otherwise it is whether
   * the channel list has focus.
   */
  private fun selectEpg( epgModel: EpgModel, epg: EPG ) {

    val startTime = epg.start * SECONDS_IN_MS
    val dayOfWeek = TimeUtil.getDayOfWeek(BaseApplication.getAppContext(), startTime)
    val dateFormat = TimeUtil.formatDateddMMyy(startTime)

    requireView().findViewById<TextView>(R.id.currentEpgDateTextView).text = "$dayOfWeek $dateFormat"

    var isExpanded: Boolean = false
    if (mainFragmentAdapter !=null && mainFragmentAdapter?.fragmentHost != null) {
      isExpanded = this.isExpanded
    }else {
      val channelsRecyclerView = requireView().findViewById<RecyclerView>(R.id.channelsRecyclerView)
      isExpanded = channelsRecyclerView?.hasFocus() ?: false
    }
    EventBus.getDefault().post(EpgSelectedEvent(
            selectedItem = epgModel,
            epg = epg,
            hasFocus = isExpanded
          )
    )

    if (showDetailsEnabled) {
      populateEpgInfo(epg)
    }
  }

  /**
   * Null whenever either index is out of range, including a currentEpgIndex of -1.
   */
  private fun getSelectedEpg(): EPG? {
    return if (epgGridInfoList.isNotEmpty() && currentChannelIndex < epgGridInfoList.size &&
            currentEpgIndex >= 0 && currentEpgIndex < epgGridInfoList[currentChannelIndex].epgItem.size)
              epgGridInfoList[currentChannelIndex].epgItem[currentEpgIndex]
    else  null
  }

  /**
   * Slides the back image and text down by four image heights to hide them, or back to 0 to show
   * them, over 100 ms.
   */
  private fun handleBackVisibility(visible: Boolean) {
    val height: Float = 4 * requireView().findViewById<ImageView>(R.id.backImage).height.toFloat()

    val moveTo = if (visible) 0F else height

    // skip if already at position
    if (moveTo == requireView().findViewById<ImageView>(R.id.backImage).translationY) return

    val animatorSet = AnimatorSet()
    val animators = arrayOf<Animator>(
            ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.backImage), "translationY", moveTo),
            ObjectAnimator.ofFloat(requireView().findViewById<View>(R.id.backText), "translationY", moveTo)
    )

    animatorSet.playTogether(*animators)
    animatorSet.duration = 100L

    animatorSet.start()
  }

  /**
   * Rejects every key during a browse transition. lastClickTime changes only when a press is
   * accepted, so a held key moves at most once per interval: 150 ms for left and right, 70 ms for
   * up and down.
   */
  private fun canPreformClick(restrictInterval: Long): Boolean {
    // Check to prevent invoking too many keys in a short time
    if (mInTransition) {
      return false
    } else if (SystemClock.elapsedRealtime() - lastClickTime < restrictInterval) {
      return false
    } else {
      lastClickTime = SystemClock.elapsedRealtime()
    }
    return true
  }

  // endregion

  // region LeanBack extension adaptation

  /**
   * Optional.
   *  Interface for receiving notification when a item has been long pressed.
   */
  var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null

  /**
   * Optional.
   *  Interface for receiving notification when a key has been pressed on an item.
   */
  var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null

  /**
   * Optional.
   *  Interface for receiving notification when a item has been clicked.
   */
  var onItemViewClickedListener: OnItemViewClickedListener? = null

  /**
   * Show detailed information of the currently focused EPG
   */
  var showDetailsEnabled = true
    set(value) {
      // Leaves the setter without changes when the value is the same; otherwise the view follows,
      // if it exists yet.
      field = if (field == value) return else value

      if (view != null) {
        setDetailsEnabled(field)
      }
    }

  private fun setDetailsEnabled(enabled: Boolean) {
    val epgInfoTitleView = requireView().findViewById<EpgInfoTitleView>(R.id.details)
    epgInfoTitleView.visibility = if (enabled) View.VISIBLE else View.GONE
  }

  /**
   * Cancels a pending channel-number jump, closes its dialog and posts UnsubscribeEvent; minute
   * ticks and delayed selections were already cleared in onStop.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    selectByNumberChannelMenuHandler.removeCallbacksAndMessages(null)
    ToastUtil.dismissDialog()

    EventBus.getDefault().post(UnsubscribeEvent())
  }

  /**
   * Tracking the center key lets KeyEvent.dispatch in dispatchKeyEvent report a long press to
   * onKeyLongPress.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      event.startTracking()
      true
    } else {
      false
    }
  }

  /**
   * Passes the selected programme and its channel row to the long-press listener; without a
   * listener the press is not handled.
   */
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      val listener = onItemViewLongPressedListener ?: return false
      val epg = getSelectedEpg()
      return listener.onItemLongPressed(null, epg, null, if (epg == null) null else EpgRow(epgGridInfoList[currentChannelIndex].channel))
    }
    return false
  }

  /**
   * Forwards every key release that is not canceled, with the selected programme; a true result
   * makes dispatchKeyEvent stop there.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    return if (!event.isCanceled) {
        val epg = getSelectedEpg()
        onItemViewKeyPressedListener?.onItemKeyPressed(keyCode, null, epg, null, if (epg == null) null else EpgRow(epgGridInfoList[currentChannelIndex].channel)) ?: false
      } else { false }
  }

  override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent): Boolean {
    return false
  }

  // endregion
}

// The grid shows a channel's programmes unless the channel is locked (a temporary unlock counts as unlocked)
private fun ChannelItem.shouldChannelGridEpgBeVisible(): Boolean = isLocked != true
