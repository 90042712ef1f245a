/*
 * Shows a channel player's primary playback actions as Leanback action views. Every action
 * inflates the same layout, and its sub-containers are shown or hidden by action type.
 * onBindViewHolder binds the view, records the holder for certain action types in presenter
 * fields, and attaches a forever observer to the matching ViewModel LiveData, so later state
 * changes restyle that view. Holders reach each other through those shared fields: a disabled
 * action sends focus to the play/pause holder, and the presenter-level setReminderIcons forwards
 * to the watch-next holder. onUnbindViewHolder resets the view and detaches the stored observers,
 * because observeForever keeps them registered until they are removed.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.Presenter
import androidx.lifecycle.Observer
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsPlaybackViewModel
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsBackToStartAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsLiveAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsWatchNextAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsWatchPreviousAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.FastForwardAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.RewindAction
import com.brivofen.android.ottplayer.utils.DateUtils
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.setTint
import com.brivofen.android.ottplayer.utils.showOrHide
import com.brivofen.android.ottplayer.utils.visibleOrInvisible

/**
 * Takes its action states from the given ViewModel's LiveData. The fields below keep the last
 * holder bound for each action type and the last observer registered on each LiveData, so later
 * callbacks and unbinding can reach them.
 */
class ChannelsActionsPlaybackPresenter(
    private val viewModel: ChannelsPlaybackViewModel
) : Presenter() {
    /**
     * This is the last holder bound with a PlayPauseAction. Other holders send focus here when
     * they become disabled or hidden. It stays null until such an action is bound.
     */
    var playPauseVh: ActionViewHolder? = null
    var playNextVh: ActionViewHolder? = null
    var playFromStartVh: ActionViewHolder? = null
    var playLiveVh: ActionViewHolder? = null
    var fastForwardVh: ActionViewHolder? = null
    var goBackVh: ActionViewHolder? = null
    /**
     * Observers are kept because observeForever has no lifecycle to remove them, and
     * removeObserver needs these exact instances. Each field holds only the most recently
     * registered observer of its kind.
     */
    var prevEpgObserver: Observer<EPG?>? = null
    var nextEpgObserver: Observer<EPG?>? = null
    var liveObserver: Observer<Boolean>? = null
    var isGoForwardEnabledObserver: Observer<Boolean>? = null
    var isGoBackEnabledObserver: Observer<Boolean>? = null
    var isGoStartEnabledObserver: Observer<Boolean>? = null

    /**
     * Does nothing if no play/pause action has been bound yet.
     */
    fun resetFocusOnPlayPauseAction() {
        playPauseVh?.root?.requestFocus()
    }

    /**
     * All actions share one layout; bind decides which of its containers becomes visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        return ActionViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.channels_playback_primary_actions, parent, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Items that are not Actions, or holders of another type, return early, so no observer is
        // registered for them.
        val action = item as? Action ?: return
        val actionVh = viewHolder as? ActionViewHolder ?: return

        // The view is bound before any observer attaches, so the right container is already set up
        // when observeForever delivers a LiveData value that is already set.
        actionVh.bind(action)

        if (action is PlaybackControlsRow.PlayPauseAction) {
            playPauseVh = actionVh
        }

        // Each type check is computed once and reused by the observer chain below, which runs only
        // its first matching branch.
        val isActionWatchNext = action is ChannelsWatchNextAction
        if (isActionWatchNext) {
            playNextVh = actionVh
        }

        val isActionGoToBeginning = action is ChannelsBackToStartAction
        if (isActionGoToBeginning) {
            playFromStartVh = actionVh
        }

        val isActionGoLive = action is ChannelsLiveAction
        if (isActionGoLive) {
            playLiveVh = actionVh
        }

        val isActionFastForward = action is FastForwardAction
        if (isActionFastForward) {
            fastForwardVh = actionVh
        }

        val isActionGoBack = action is RewindAction
        if (isActionGoBack) {
            goBackVh = actionVh
        }

        val isActionWatchPrevious = action is ChannelsWatchPreviousAction
        if (isActionWatchPrevious) {
            // For watch-previous, a non-null EPG fills the card and shows the container. A null
            // EPG hides the container through setPreviousButtonState, which also moves focus to
            // play/pause.
            val observer = Observer<EPG?> { epg ->
                if (epg != null) {
                    actionVh.setPrevEpgData(epg)
                }
                epg?.let {
                    actionVh.setPreviousButtonState(true)
                } ?: actionVh.setPreviousButtonState(isVisible = false)
            }
            prevEpgObserver = observer
            viewModel.prevEpg.observeForever(observer)
        } else if (isActionWatchNext) {
            // For watch-next, a null EPG is ignored, so the card keeps its last programme. Only
            // non-null values refresh the data and the reminder icon.
            val observer = Observer<EPG?> { epg ->
                if (epg != null) {
                    actionVh.setNextEpgData(epg)
                }
            }
            nextEpgObserver = observer
            viewModel.nextEPG.observeForever(observer)
        } else if (isActionGoLive) {
            // The Boolean observers from here on pass each value straight to the holder's matching
            // state setter.
            val observer = Observer<Boolean> {
                actionVh.setLiveState(it)
            }
            liveObserver = observer
            viewModel.isLive.observeForever(observer)
        } else if (isActionFastForward) {
            val observer = Observer<Boolean> {
                actionVh.setGoForwardState(it)
            }
            isGoForwardEnabledObserver = observer
            viewModel.isFastForwardEnabled.observeForever(observer)
        } else if (isActionGoBack) {
            val observer = Observer<Boolean> {
                actionVh.setGoBackState(it)
            }
            isGoBackEnabledObserver = observer
            viewModel.isGoBackEnabled.observeForever(observer)
        } else if (isActionGoToBeginning) {
            val observer = Observer<Boolean> {
                actionVh.setGoStartEnabled(it)
            }
            isGoStartEnabledObserver = observer
            viewModel.isStartFromBeginningEnabled.observeForever(observer)
        }
    }

    /**
     * Unbinding any holder removes all six observer kinds, not only the one registered for that
     * holder. The fields are not cleared afterwards.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as? ActionViewHolder)?.unbind()

        // The let only skips observer kinds that were never registered; removal uses the instance
        // stored in the field.
        prevEpgObserver?.let { viewModel.prevEpg.removeObserver(prevEpgObserver!!) }
        nextEpgObserver?.let { viewModel.nextEPG.removeObserver(nextEpgObserver!!) }
        liveObserver?.let { viewModel.isLive.removeObserver(liveObserver!!) }
        isGoForwardEnabledObserver?.let {
            viewModel.isFastForwardEnabled.removeObserver(isGoForwardEnabledObserver!!)
        }
        isGoBackEnabledObserver?.let { viewModel.isGoBackEnabled.removeObserver(isGoBackEnabledObserver!!) }
        isGoStartEnabledObserver?.let { viewModel.isStartFromBeginningEnabled.removeObserver(isGoStartEnabledObserver!!) }
    }

    /**
     * Forwards to the watch-next holder; does nothing if none has been bound.
     */
    fun setReminderIcons(hasReminder: Boolean) {
        playNextVh?.setReminderIcons(hasReminder)
    }

    /**
     * Inner so the holder can read the presenter's holder fields. Its state setters act on the
     * recorded holders, such as fastForwardVh, rather than always on itself.
     */
    inner class ActionViewHolder(view: View) : ViewHolder(view) {
        /**
         * root is the focusable element. Focus requests, focusability and dimming for an action
         * all act on it.
         */
        val root: ConstraintLayout = view.findViewById(R.id.root)
        private val wrapper: ConstraintLayout = view.findViewById(R.id.cl_wrapper)
        private val button: ImageView = view.findViewById(R.id.iv_button)

        private val restartContainer: ConstraintLayout = view.findViewById(R.id.cl_restart)

        private val liveContainer: ConstraintLayout = view.findViewById(R.id.cl_live)
        private val liveDot: ImageView = liveContainer.findViewById(R.id.red_view)
        private val liveText: TextView = liveContainer.findViewById(R.id.tv_live)

        private val watchPreviousContainer: ConstraintLayout =
            view.findViewById(R.id.cl_prev_container)
        private val playPrevButton: View =
            watchPreviousContainer.findViewById(R.id.iv_play_prev_button)
        private val playPrevAlpha: View = watchPreviousContainer.findViewById(R.id.play_prev_background)
        private val prevAlpha: View = watchPreviousContainer.findViewById(R.id.prev_alpha)
        private val prevEpgTitle: TextView = watchPreviousContainer.findViewById(com.bulsat.android.bbox.R.id.tv_title)
        private val prevCategories: TextView = watchPreviousContainer.findViewById(R.id.tv_prev_categories)
        private val prevEpgImage: ImageView = watchPreviousContainer.findViewById(R.id.iv_prev_epg)
        private val prevEpgStartAndEnd: TextView = watchPreviousContainer.findViewById(R.id.tv_prev_epg_start_and_end)

        private val nextContainer: ConstraintLayout = view.findViewById(R.id.cl_next_container)
        private val nextEpgData: ConstraintLayout = nextContainer.findViewById(R.id.cl_next_epg_data)
        /**
         * Nullable because findViewById returns null when the layout has no view with that id;
         * every use checks for null first.
         */
        private val nextBell: View? = nextEpgData.findViewById(R.id.iv_next_bell)
        private val nextTitle: TextView = nextEpgData.findViewById(R.id.tv_next_title)
        private val nextCategories: TextView = nextEpgData.findViewById(R.id.tv_next_categories)
        private val nextEpgStartAndEnd: TextView = nextEpgData.findViewById(R.id.tv_next_epg_start_and_end)
        private val nextEpgImage: ImageView = nextContainer.findViewById(R.id.iv_next_epg)
        private val nextAlpha: View = nextContainer.findViewById(R.id.next_alpha)
        private val nextPlayButton: ImageView = nextContainer.findViewById(R.id.iv_play_next_button)
        private val playNextAlpha: View = nextContainer.findViewById(R.id.play_next_background)

        /**
         * Hides the button and every action container, clears the icon and drops the focus
         * listener, so a recycled view starts blank before the next bind.
         */
        fun unbind() {
            root.background = null
            button.showOrHide(false)
            restartContainer.showOrHide(false)
            liveContainer.showOrHide(false)
            watchPreviousContainer.showOrHide(false)
            nextContainer.showOrHide(false)
            root.onFocusChangeListener = null
            button.setImageDrawable(null)
        }

        /**
         * Restart and live show their containers. The two EPG actions install focus listeners, and
         * any other action shows the generic icon button. The watch-previous container is not
         * shown here; setPreviousButtonState sets its visibility once the EPG observer fires.
         */
        fun bind(action: Action) {
            if (action is ChannelsBackToStartAction) {
                restartContainer.showOrHide(true)
            } else if (action is ChannelsLiveAction) {
                liveContainer.showOrHide(true)
            } else if (action is ChannelsWatchPreviousAction) {
                // On focus, the dimming overlay hides and the play button and its background
                // appear; losing focus reverses this.
                root.setOnFocusChangeListener { _, hasFocus ->
                    prevAlpha.showOrHide(!hasFocus)
                    playPrevButton.showOrHide(hasFocus)
                    playPrevAlpha.showOrHide(hasFocus)
                }
            } else if (action is ChannelsWatchNextAction) {
                nextContainer.showOrHide(true)
                root.setOnFocusChangeListener { _, hasFocus ->
                    nextAlpha.showOrHide(!hasFocus)
                    nextPlayButton.showOrHide(hasFocus)
                    playNextAlpha.showOrHide(hasFocus)
                }
            } else {
                wrapper.showOrHide(true)
                button.setImageDrawable(action.getIcon())
            }

            adjustSpacing(action)
        }

        /**
         * When the container is being hidden, focus moves to play/pause and the play button drops
         * to 0.4 alpha. Focus moves because this root then becomes unfocusable.
         */
        fun setPreviousButtonState(isVisible: Boolean) {
            if (!isVisible) {
                playPauseVh?.root?.requestFocus()
                playPrevButton.alpha = 0.4f
            } else {
                playPrevButton.alpha = 1f
            }
            root.isFocusable = isVisible
            watchPreviousContainer.visibleOrInvisible(isVisible)
        }

        fun setPrevEpgData(epg: EPG) {
            setEpgData(
                prevEpgTitle,
                prevCategories,
                prevEpgImage,
                prevEpgStartAndEnd,
                R.string.prev_start_and_end_hour_of_epg_format,
                epg
            )
        }

        fun setNextEpgData(epg: EPG) {
            setEpgData(
                nextTitle,
                nextCategories,
                nextEpgImage,
                nextEpgStartAndEnd,
                R.string.next_start_and_end_hour_of_epg_format,
                epg
            )

            // Compares the current server time with epg.start in seconds scaled by 1000. For
            // example, start 1000 becomes 1,000,000, so a current time of 999,999 counts as not
            // started and the reminder icons apply. Otherwise the bell is hidden and the plain
            // play hint is shown.
            val time = ServerTimeHelper.getCurrentTime()
            if (time < epg.start * 1000) {
                setReminderIcons(epg.isHasReminder)
            } else {
                if (nextBell != null) {
                    nextBell.showOrHide(false)
                }
                nextPlayButton.setImageResource(R.drawable.ic_mini_epg_hint_play)
            }
        }

        fun setLiveState(isLive: Boolean) {
            if (isLive) {
                changeToLiveState()
            } else {
                changeToNotLiveState()
            }
        }

        /**
         * Acts on playLiveVh, not necessarily this holder. It tints the dot with the secondary
         * colour, makes the text white and restores full opacity. It also makes the live action
         * focusable again so it can be selected.
         */
        private fun changeToNotLiveState() {
            liveDot.setTint(R.color.settings_secondary_color)
            liveText.setTextColor(ContextCompat.getColor(liveDot.context, R.color.white))
            liveContainer.alpha = 1f
            playLiveVh?.root?.isFocusable = true
        }

        /**
         * Dims the live action and makes it unfocusable. Focus moves to play/pause first, but only
         * if the live action currently holds it, so a focus elsewhere is left alone.
         */
        private fun changeToLiveState() {
            liveDot.setTint(R.color.live_red)
            liveText.setTextColor(ContextCompat.getColor(liveDot.context, R.color.settings_secondary_color))
            if (playLiveVh?.root?.isFocused == true) {
                playPauseVh?.root?.requestFocus()
            }
            liveContainer.alpha = 0.4f
            playLiveVh?.root?.isFocusable = false
        }


        /**
         * With a stored reminder, the bell shows and the play button offers deleting it; without
         * one, the button offers setting a reminder.
         */
        fun setReminderIcons(hasReminder: Boolean) {
            if (nextBell != null) {
                nextBell.showOrHide(hasReminder)
            }
            val playIconRes = if (hasReminder) { // stored reminders
                R.drawable.ic_mini_epg_delete_reminder
            } else {
                R.drawable.ic_mini_epg_hint_set_reminder
            }
            nextPlayButton.setImageResource(playIconRes)
        }

        private fun setEpgData(
            title: TextView,
            categoryTextView: TextView,
            epgImage: ImageView,
            epgStartAndEnd: TextView,
            epgStartAndEndFormat: Int,
            epg: EPG
        ) {
            title.text = epg.title
            // Missing category data falls back to empty strings. minorCategories is preferred over
            // categories, and only the first entry of whichever is used appears.
            val categories = epg.major_category ?: ""
            val category = (epg.minorCategories ?: epg.categories)?.firstOrNull() ?: ""

            // EPG times are in seconds. They are widened to Long milliseconds before being
            // formatted as HH:mm, so 3600 becomes 3,600,000.
            val start = epg.start * 1000L
            val stop = epg.stop * 1000L

            val startString = DateUtils.formatDate(start, "HH:mm")
            val endString = DateUtils.formatDate(stop, "HH:mm")
            categoryTextView.text = title.resources.getString(
                R.string.bbox_categories_format,
                categories,
                category
            )
            epgStartAndEnd.text = root.resources.getString(
                epgStartAndEndFormat,
                startString,
                endString
            )
            // If the thumbnail fails to load, the no-info drawable is shown instead.
            EPGInfoUtil.loadThumbnail(
                view.context,
                epg,
                epg.thumbnail,
                epgImage,
                RequestOptions().error(R.drawable.no_info_thumbnail)
            )
        }

        /**
         * Two specific action ids get mirrored margins, 78 start and 22 end or the reverse; every
         * other action gets zero. The values go to setMarginStart and setMarginEnd, which take
         * pixels.
         */
        private fun adjustSpacing(action: Action) {
            // Stops without changing anything if the root is not in a parent that uses margin
            // layout params.
            val layoutParams = root.layoutParams as? ViewGroup.MarginLayoutParams ?: return

            when (action.id) {
                2131427549L -> {
                    layoutParams.setMarginStart(78)
                    layoutParams.setMarginEnd(22)
                }

                2131427548L -> {
                    layoutParams.setMarginStart(22)
                    layoutParams.setMarginEnd(78)
                }

                else -> {
                    layoutParams.setMarginStart(0)
                    layoutParams.setMarginEnd(0)
                }
            }
            // Assigning layoutParams again is what applies the new margins to the view.
            root.layoutParams = layoutParams
        }

        /**
         * Acts on the recorded fastForwardVh. If it is being disabled while focused, focus moves
         * to play/pause first, so focus does not stay on a view that then becomes unfocusable. A
         * disabled action shows at 0.4 alpha and an enabled one at 1.
         */
        fun setGoForwardState(state: Boolean) {
            if (!state && fastForwardVh?.root?.isFocused == true) {
                playPauseVh?.root?.requestFocus()
            }

            if (state) {
                fastForwardVh?.root?.alpha = 1f
            } else {
                fastForwardVh?.root?.alpha = 0.4f
            }
            fastForwardVh?.root?.isFocusable = state
        }

        /**
         * Same pattern as setGoForwardState, applied to the rewind holder.
         */
        fun setGoBackState(state: Boolean) {
            if (!state && goBackVh?.root?.isFocused == true) {
                playPauseVh?.root?.requestFocus()
            }

            if (state) {
                goBackVh?.root?.alpha = 1f
            } else {
                goBackVh?.root?.alpha = 0.4f
            }
            goBackVh?.root?.isFocusable = state
        }

        /**
         * Same pattern again, applied to the back-to-start holder.
         */
        fun setGoStartEnabled(state: Boolean) {
            if (!state && playFromStartVh?.root?.isFocused == true) {
                playPauseVh?.root?.requestFocus()
            }

            if (state) {
                playFromStartVh?.root?.alpha = 1f
            } else {
                playFromStartVh?.root?.alpha = 0.4f
            }
            playFromStartVh?.root?.isFocusable = state
        }
    }
}
