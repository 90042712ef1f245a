/*
 * Renders one programme as a cell in a horizontally scrolling programme grid. The cell's width is
 * proportional to the programme's duration, its background shows whether it is generated, current,
 * past or future, and its text shows the title and a start–stop range. Each holder registers on
 * the default EventBus when constructed and handles selection, scroll, tick and reminder events on
 * the main thread, unregistering only when an UnsubscribeEvent arrives. onBind stores the
 * programme and reapplies the last remembered selection and scroll position. Programme times are
 * in seconds, while the scroll start time is in milliseconds.
 */
package com.brivofen.android.ottplayer.epggrid.epg

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.epggrid.BaseViewHolder
import com.brivofen.android.ottplayer.epggrid.UpdateEpgCurrentStatusEvent
import com.brivofen.android.ottplayer.epggrid.UpdateEpgReminder
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.utils.TimeUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SingleEpgViewHolder(view: View) : BaseViewHolder<EPG>(view) {

    /**
     * The bound programme, cleared by onUnbind; event handlers read it, so they act on nothing
     * useful while the holder is unbound.
     */
    private var epg: EPG? = null
    /**
     * Compared by reference identity with the selected item of a selection event, so an equal but
     * different instance never counts as selected.
     */
    var item: EpgModel? = null
    /**
     * Left edge of the visible time window in milliseconds; while null, onBind leaves the text
     * margins as they were.
     */
    var startTime: Long? = null
    /**
     * onUnbind does not clear this, so a recycled holder reapplies the last selection to whatever
     * programme it gets next.
     */
    var focusedEpg: EpgSelectedEvent? = null

    /**
     * Every holder ever created receives every bus event until it gets an UnsubscribeEvent, so
     * each handler must filter by its own programme.
     */
    init {
        EventBus.getDefault().register(this)
    }

    override fun onBind(model: EPG) {
        val view = itemView
        epg = model
        // A missing start or stop counts as 0, which can make the computed width very large or
        // negative.
        val startTimeInMilliseconds = (model.start ?: 0L)
        val endTimeInMilliseconds = (epg?.stop ?: 0L)

        // Width is set before the generated check, so placeholder programmes still occupy their
        // time span in the row.
        setWidth(endTimeInMilliseconds, startTimeInMilliseconds)

        // Null or generated programmes become blank, transparent cells and skip the focus and
        // margin handling below.
        if (epg == null || epg!!.isGenerated) {
            view.setBackgroundColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.transparent
                )
            )
            view.findViewById<TextView>(R.id.timeTextView).text = ""
            view.findViewById<TextView>(R.id.titleTextView).text = ""
            view.findViewById<ImageView>(R.id.reminderImageView).visibility = View.GONE
            return
        }

        updateReminderVisibility(epg)

        // Null when the programme is neither current, past nor future by these checks; the
        // background from an earlier bind then stays.
        var color = getSingleEpgBackgroundColor(epg, view.context)
        if (color != null) {
            view.setBackgroundColor(color)
        }
        // Text colours are reset to inactive first, so handleFocus can override them for the
        // selected cell.
        view.findViewById<TextView>(R.id.titleTextView)
            .setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.epg_grid_inactive_color
                )
            )
        view.findViewById<TextView>(R.id.timeTextView)
            .setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.epg_grid_inactive_color
                )
            )

        val title = epg?.title ?: ""
        view.findViewById<TextView>(R.id.titleTextView).text = title

        // Seconds are converted to milliseconds for formatting.
        val startTimeFormatted: String = TimeUtil.formatDateHHmm(startTimeInMilliseconds * 1000)
        val stopTimeFormatted: String = TimeUtil.formatDateHHmm(endTimeInMilliseconds * 1000)
        view.findViewById<TextView>(R.id.timeTextView).text = String.format(
            view.context.getString(
                R.string.duration_format
            ), startTimeFormatted, stopTimeFormatted
        )
        // Reapplies the selection received before this bind, if any.
        handleFocus(focusedEpg)

        val itemStartTime: Long? = (epg?.start ?: 0L) * 1000

        if (startTime == null) {
            return
        }

        // Prevent that epg titles move out of the screen.
        val marginStart = if (startTime!! > (itemStartTime!!)) {
            // Example: window start 10:15 and programme start 10:00 give a 15-minute gap; with a
            // 300 px half hour that is 150 px plus the base title margin.
            calculateMarginStart(startTime!!, (itemStartTime))
        } else {
            // A programme starting inside the window keeps the plain title margin.
            val titleMarginStart =
                view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
            titleMarginStart
        }

        setMargin(marginStart)
    }

    /**
     * Takes the programme as a parameter so onReminderChanged can pass the event's copy, which
     * carries the new reminder flag.
     */
    private fun updateReminderVisibility(epg: EPG?) {
        itemView.findViewById<ImageView>(R.id.reminderImageView).visibility =
            if (epg?.isHasReminder == true) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun getSingleEpgBackgroundColor(epg: EPG?, context: Context): Int? {
        if (epg == null) {
            return null
        }
        // Order matters: the generated flag wins over the current flag, and both win over the time
        // comparisons.
        return when {
            epg.isGenerated -> {
                ContextCompat.getColor(
                    context,
                    R.color.epg_grid_dummy_event_background_color
                )
            }

            epg.isCurrent -> {
                ContextCompat.getColor(
                    context,
                    R.color.epg_grid_current_event_background_color
                )
            }

            isEpgInPast(epg) -> {
                ContextCompat.getColor(
                    context,
                    R.color.epg_grid_past_event_background_color
                )
            }

            isEpgInFuture(epg) -> {
                ContextCompat.getColor(
                    context,
                    R.color.epg_grid_future_event_background_color
                )
            }

            else -> {
                null
            }
        }
    }

    /**
     * Both sides are in seconds; a null start throws here.
     */
    private fun isEpgInFuture(epg: EPG): Boolean {
        val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
        return (epg.start!! > currentTime)
    }

    private fun isEpgInPast(epg: EPG): Boolean {
        val currentTime = ServerTimeHelper.getCurrentTimeInSecconds()
        // A programme counts as past only once its stop time has passed too.
        return (epg.start!! < currentTime && epg.stop!! < currentTime)
    }

    override fun onUnbind() {
        epg = null
        item = null
        startTime = null
    }

    /**
     * Length is whole minutes times pixels per minute; integer division drops leftover seconds,
     * e.g. 5430 s gives 90 minutes, or three half-hour widths. The layout params object is changed
     * in place.
     */
    private fun setWidth(endTime: Long, startTime: Long) {
        val view = itemView
        val length: Float =
            ((endTime - startTime) / 60) * (view.context.resources.getDimension(R.dimen.half_hour_width) / 30)
        val params = view.layoutParams
        params.width = length.toInt()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEpgSelected(event: EpgSelectedEvent) {
        // Stored so the next onBind can reapply it.
        focusedEpg = event
        handleFocus(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScroll(event: HorizontalScrollEvent) {
        startTime = event.newStartTime
        // With no bound programme this uses a start of 0.
        val itemStartTime: Long = (epg?.start ?: 0) * 1000
        setMargin(calculateMarginStart(startTime ?: 0, itemStartTime))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTick(event: UpdateEpgCurrentStatusEvent) {
        val view = itemView
        val color = getSingleEpgBackgroundColor(
            epg,
            view.context
        )
        if (color != null) {
            view.setBackgroundColor(color)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReminderChanged(event: UpdateEpgReminder) {
        // The programme is identified by channel id and start time, not by instance.
        if (epg != null && (epg?.chan_id == event.epg.chan_id) && epg?.start == event.epg.start) {
            updateReminderVisibility(event.epg)
        }
    }

    private fun handleFocus(event: EpgSelectedEvent?) {
        val view = itemView
        val isFocused = event?.hasFocus ?: false
        // Selection needs both the same item instance and the same programme start; focus alone
        // only tells whether the grid has focus.
        val selectedItem = (event?.selectedItem === item && epg?.start == event?.startTime)
        // Selected with focus gets white text and the selected border; selected without focus gets
        // dimmed text; all other cells get inactive text and the plain border.
        when {
            selectedItem && isFocused -> {
                view.findViewById<TextView>(R.id.titleTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.white
                    )
                )
                view.findViewById<TextView>(R.id.timeTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.white
                    )
                )
                view.findViewById<View>(R.id.border).background = ContextCompat.getDrawable(
                    view.context, R.drawable.single_epg_border_selected
                )
            }
            selectedItem -> {
                view.findViewById<TextView>(R.id.titleTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.menu_icon_inactive
                    )
                )
                view.findViewById<TextView>(R.id.timeTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.menu_icon_inactive
                    )
                )
                view.findViewById<View>(R.id.border).background = ContextCompat.getDrawable(
                    view.context, R.drawable.single_epg_border
                )
            }
            isFocused -> {
                view.findViewById<TextView>(R.id.titleTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.epg_grid_inactive_color
                    )
                )
                view.findViewById<TextView>(R.id.timeTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.epg_grid_inactive_color
                    )
                )
                view.findViewById<View>(R.id.border).background = ContextCompat.getDrawable(
                    view.context, R.drawable.single_epg_border
                )
            }
            else -> {
                view.findViewById<TextView>(R.id.titleTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.epg_grid_inactive_color
                    )
                )
                view.findViewById<TextView>(R.id.timeTextView).setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.epg_grid_inactive_color
                    )
                )
                view.findViewById<View>(R.id.border).background = ContextCompat.getDrawable(
                    view.context, R.drawable.single_epg_border
                )
            }
        }
    }

    private fun calculateMarginStart(startTime: Long, itemStartTime: Long): Int {
        val view = itemView
        // Despite its name, this holds the gap in whole minutes, truncated toward zero.
        val diffStartTimeMilliseconds: Long = (startTime - itemStartTime) / 60000
        val width = view.context.resources.getDimension(R.dimen.half_hour_width)
        val margin: Int =
            view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val marginStart: Int = ((diffStartTimeMilliseconds * (width / 30)).toInt()) + margin

        // A window starting before the programme gives a negative gap, which is clamped to the
        // base margin.
        return if (marginStart < margin) {
            margin
        } else {
            marginStart
        }
    }

    /**
     * Title and time share the same start margin. The border is shifted by the amount beyond the
     * base title margin, so it begins where the visible part of the cell begins.
     */
    private fun setMargin(marginStart: Int) {

        val view = itemView
        val titleParams = view.findViewById<TextView>(R.id.titleTextView).layoutParams as RelativeLayout.LayoutParams
        titleParams.marginStart = marginStart
        view.findViewById<TextView>(R.id.titleTextView).layoutParams = titleParams

        val timeParams = view.findViewById<TextView>(R.id.timeTextView).layoutParams as RelativeLayout.LayoutParams
        timeParams.marginStart = marginStart
        view.findViewById<TextView>(R.id.timeTextView).layoutParams = timeParams

        val titleMarginStart =
            view.context.resources.getDimension(R.dimen.single_epg_title_margin_start).toInt()
        val borderParams = view.findViewById<View>(R.id.border).layoutParams as RelativeLayout.LayoutParams

        // For example, a margin of 166 px with a 16 px base gives a 150 px border offset; any
        // margin at or below the base gives 0.
        borderParams.marginStart = if (marginStart > titleMarginStart) {
            marginStart - titleMarginStart
        } else {
            0
        }

        view.findViewById<View>(R.id.border).layoutParams = borderParams
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnsubscribe(event: UnsubscribeEvent) {
        // This is the only place a holder leaves the bus.
        EventBus.getDefault().unregister(this)
    }

}
