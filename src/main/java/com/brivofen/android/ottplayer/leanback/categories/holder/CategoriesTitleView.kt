/*
 * Title bar that shows a title, a search orb, and the server day and time, and acts as its own
 * TitleViewAdapter provider. updateTime starts a Timer whose background thread posts the updater
 * to the main looper at once and then every minute, so the text views are only touched on the main
 * thread. The timer keeps posting until clearTimeTask cancels it. The adapter forwards title,
 * search listener and visibility flags back to the view, which shows the orb only when a listener
 * is set and the search flag is on.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.SearchOrbView
import androidx.leanback.widget.TitleViewAdapter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

const val MILLIS_IN_MINUTE = 60000

class CategoriesTitleView : RelativeLayout, TitleViewAdapter.Provider {

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Only the SEARCH_VIEW_VISIBLE bit is ever tested; other bits are stored but change no view.
     */
    private var mFlags = TitleViewAdapter.SEARCH_VIEW_VISIBLE or TitleViewAdapter.BRANDING_VIEW_VISIBLE
    private var headerDate: TextView? = null
    private var headerTime: TextView? = null
    /**
     * Keeps the orb invisible until a non-null click listener is set, even when the search flag is
     * on.
     */
    private var mHasSearchListener = false

    private var timer: Timer? = null
    private var timeHandler: Handler? = null
    private var headerTitle: TextView? = null
    private var searchOrbView: SearchOrbView? = null

    /**
     * Reads the server time once, so the date and time text come from the same instant; the date
     * is uppercased with the default locale.
     */
    private val updater = {
        val timeMillis = ServerTimeHelper.getCurrentTime()
        val strDate = FormatterHelper.formatDateDayOfWeek(timeMillis)
        val upperCaseDate = strDate.uppercase(Locale.getDefault())
        val strTime = FormatterHelper.formatTime(timeMillis)
        headerDate?.text = upperCaseDate
        headerTime?.text = strTime
    }

    /**
     * updateTime replaces this task before scheduling, so this first instance is never run.
     */
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            timeHandler?.post(updater)
        }
    }

    /**
     * Runs after the fields above are set; titleViewAdapter, declared further down, is not yet
     * assigned at this point.
     */
    init {
        init()
    }

    private fun init() {
        // With this view as root, inflate attaches the layout and returns this view, so the
        // lookups search its new children.
        val view = inflate(context, R.layout.categories_title_view, this)
        headerTime = view.findViewById(R.id.header_time)
        headerDate = view.findViewById(R.id.header_date)
        headerTitle = view.findViewById(R.id.header_title)
        // Main-looper handler, so updater posts made from the Timer thread run on the UI thread.
        timeHandler = Handler(Looper.getMainLooper())
        searchOrbView = view.findViewById(R.id.searchView)
        searchOrbView?.orbIcon = ContextCompat.getDrawable(context, R.drawable.ic_search)
        searchOrbView?.setOrbColor(ContextCompat.getColor(context, R.color.transparent))

    }

    fun updateTime() {
        // A running timer is left as is, so repeated calls never stack timers.
        if (timer == null) {
            clearTimeTask()
            timer = Timer()
            timerTask = object : TimerTask() {
                override fun run() {
                    timeHandler?.post(updater)
                }
            }
            // A zero delay fills in the date and time at once instead of waiting a full minute.
            timer?.scheduleAtFixedRate(timerTask, 0, MILLIS_IN_MINUTE.toLong()) // every minute
        }
    }

    /**
     * Cancels the timer and clears the field, so a later updateTime starts a new timer.
     * The same TimerTask cannot be scheduled on a second Timer either.
     */
    fun clearTimeTask() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    fun setTitle(title: CharSequence?) {
        // Null or empty titles are ignored, so the previous title stays on screen.
        if (TextUtils.isEmpty(title)) {
            return
        }

        headerTitle?.text = title
    }


    /**
     * Returns the same adapter object on every call.
     */
    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }

    private val titleViewAdapter = object : TitleViewAdapter() {
        override fun getSearchAffordanceView(): View? {
            return searchOrbView
        }

        override fun setTitle(titleText: CharSequence?) {
            this@CategoriesTitleView.setTitle(titleText)
        }

        override fun setOnSearchClickedListener(listener: OnClickListener?) {
            this@CategoriesTitleView.setOnSearchClickedListener(listener)
        }

        override fun updateComponentsVisibility(flags: Int) {
            this@CategoriesTitleView.updateComponentsVisibility(flags)
        }
    }

    fun setOnSearchClickedListener(listener: OnClickListener?) {
        // Passing null hides the orb whatever the flags say.
        mHasSearchListener = listener != null
        searchOrbView?.setOnOrbClickedListener(listener)
        updateSearchOrbViewVisibility()
    }

    fun updateComponentsVisibility(flags: Int) {
        mFlags = flags
        updateSearchOrbViewVisibility()
    }

    private fun updateSearchOrbViewVisibility() {
        if (searchOrbView != null) {
            // INVISIBLE rather than GONE keeps the orb's space in the layout.
            val flag = if (mHasSearchListener && (mFlags and TitleViewAdapter.SEARCH_VIEW_VISIBLE) == TitleViewAdapter.SEARCH_VIEW_VISIBLE) View.VISIBLE else View.INVISIBLE
            searchOrbView?.visibility = flag
        }
    }
}
