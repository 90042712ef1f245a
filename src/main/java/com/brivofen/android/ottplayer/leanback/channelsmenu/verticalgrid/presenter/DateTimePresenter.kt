/*
 * Renders the date and clock header row: binding sizes the view, writes the current server date
 * once, and starts a one-second timer that refreshes the time. The timer thread posts to a
 * main-looper handler, so the TextView is only touched on the UI thread. The timer and time view
 * are fields, so each bind replaces them with those of the latest row, and unbinding cancels the
 * timer.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.DateTimeRow
import com.brivofen.android.ottplayer.views.ModifiedTextView
import com.brivofen.android.ottplayer.views.MontserratTextView
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DateTimePresenter(val context: Context?) : Presenter() {
    private var timeTextView: TextView? = null
    var timer: Timer? = null
    /**
     * Reads the timeTextView field when it runs, not when it is created, so it updates whichever
     * view was bound last.
     */
    private val function: () -> Unit = { changeTime(timeTextView) }
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater =
            parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.channel_list_date_time, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        // Width is the small or big dimension chosen by iSmall, or 0 if resources are unavailable.
        // A null or non-DateTimeRow item fails at the cast.
        val params = FrameLayout.LayoutParams(
            (if ((item as DateTimeRow).iSmall) viewHolder?.view?.resources?.getDimensionPixelSize(
                R.dimen.date_time_small
            ) else viewHolder?.view?.resources?.getDimensionPixelSize(R.dimen.date_time_big)) ?: 0,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Only the small variant gets an end margin, read from the presenter's own context.
        if (item.iSmall) params.setMarginEnd(context?.resources?.getDimensionPixelSize(R.dimen.date_time_margin)
            ?: 0)
        viewHolder?.view?.layoutParams = params

        timer = Timer()

        viewHolder?.view?.rootView?.findViewById<ModifiedTextView?>(R.id.channelsListDate)
            ?.text = FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime())
            .uppercase(Locale.getDefault())
        timeTextView = viewHolder?.view?.rootView?.findViewById<MontserratTextView>(R.id.channelListTime)
        // Shows the time at once rather than after the first one-second tick.
        changeTime(timeTextView)

        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post(function)
            }
        }, ONE_SECOND_DELAY, ONE_SECOND_DELAY)
    }

    private fun changeTime(timeTextView: TextView?) =
        timeTextView?.setText(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime()))

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        timer?.cancel()
        timer?.purge()
    }
}
