/*
 * Title view for the main menu. Titles from a leanback TitleViewAdapter go to setSelectedCategory,
 * and a clock shows the server time and the upper-case weekday. A java.util.Timer fires once on
 * start and then every minute on its own thread, and each tick is posted to a main-looper Handler
 * before the text views are touched. The clock starts on construction; clearTimeTask stops it and
 * updateTime restarts it, and the menu fragment calls these from onPause and onResume.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.leanback.widget.TitleViewAdapter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import kotlinx.android.synthetic.main.main_title_view.view.*
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class MainMenuTitleView : FrameLayout, TitleViewAdapter.Provider {

    /**
     * Non-null only while a clock is running; updateTime uses it as the running flag.
     */
    private var timer: Timer? = null
    private var timeHandler: Handler? = null

    /**
     * Only ever run through timeHandler on the main thread, since it writes the text views.
     */
    private val updater: () -> Unit = {
        val currentTime = ServerTimeHelper.getCurrentTime()
        val dayOfWeek = FormatterHelper.formatDateDayOfWeek(currentTime, context)
            .uppercase(Locale.getDefault())
        val time = FormatterHelper.formatTime(currentTime)

        timeTextView.text = time
        dateTextView.text = dayOfWeek
    }

    /**
     * java.util.Timer rejects scheduling a task twice, so updateTime makes a new task for each new
     * timer.
     */
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            timeHandler?.post { updater() }
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.main_title_view, this)

        // The handler is created before updateTime because the first tick fires immediately, and a
        // null handler would drop it.
        timeHandler = Handler(Looper.getMainLooper())

        updateTime()
    }

    fun updateTime() {
        // A running timer is left alone, so a call from onResume right after construction does not
        // stack a second schedule.
        if (timer == null) {
            clearTimeTask()

            timer = Timer()
            timerTask = object : TimerTask() {
                override fun run() {
                    timeHandler?.post { updater() }
                }
            }
            // Delay 0 then a fixed period of 60000 ms gives one update now and one per minute.
            timer!!.scheduleAtFixedRate(
                timerTask,
                0,
                60000
            )
        }
    }

    /**
     * Cancels the timer and clears the field, so a later updateTime starts a new timer.
     */
    fun clearTimeTask() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        // Titles set by the browse fragment go to setSelectedCategory; search and visibility calls
        // are ignored, and there is no search affordance.
        return object : TitleViewAdapter() {
            override fun setTitle(titleText: CharSequence?) {
                setSelectedCategory(titleText)
            }

            override fun getSearchAffordanceView(): View? {
                return null
            }

            override fun setOnSearchClickedListener(listener: OnClickListener?) {

            }

            override fun updateComponentsVisibility(flags: Int) {

            }
        }
    }

    // Highlights the last segment of a "/"-separated category path
    private fun setSelectedCategory(selectedCategory: CharSequence?) {
        if (selectedCategory == null || selectedCategory.isEmpty()) {
            titleTextView.text = ""
            return
        }

        // For example, "Movies/Drama" shows "Movies/" plainly and "Drama" in the highlight colour;
        // with three parts only the third is coloured.
        val parts = selectedCategory.split("/")
        when (parts.size) {
            2 -> {
                titleTextView.text = SpannableStringBuilder().apply {
                    append(parts[0])
                    append("/")
                    append(
                        parts[1],
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context,
                                R.color.epg_grid_color_highlight
                            )
                        ),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
            3 -> {
                titleTextView.text = SpannableStringBuilder().apply {
                    append(parts[0])
                    append("/")
                    append(parts[1])
                    append("/")
                    append(
                        parts[2],
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context,
                                R.color.epg_grid_color_highlight
                            )
                        ),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
            }
            else -> {
                // A single part, or four or more parts, is shown unchanged and without colour.
                titleTextView.text = selectedCategory
            }
        }
    }

    fun toggleClock(visible: Boolean) {
        // GONE also frees the clock's layout space, unlike INVISIBLE.
        val visibility = if (visible) View.VISIBLE else View.GONE

        timeTextView.visibility = visibility
        dateTextView.visibility = visibility
    }
}
