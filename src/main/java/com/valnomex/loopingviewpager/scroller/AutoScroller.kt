/*
 * Advances a LoopingViewPager one page per interval with a Runnable that reposts itself on a
 * main-thread Handler. Running needs three things: the lifecycle resumed, isAutoScroll set, and no
 * timer already posted. start does nothing unless all three hold. A ScrollerCycle can stop or
 * restart the timer through changeAutoScroll. The scroller registers with the lifecycle in init,
 * so once constructed it pauses, resumes and detaches on its own.
 */
package com.valnomex.loopingviewpager.scroller

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.valnomex.loopingviewpager.widget.LoopingViewPager

/**
 * Moves a [LoopingViewPager] one page forward every [interval] milliseconds while it runs.
 * It follows the given lifecycle: it pauses with it and stops for good when it is destroyed.
 */
class AutoScroller(
    private val viewPager: LoopingViewPager,
    lifecycle: Lifecycle,
    private val interval: Long
) : ScrollerObserver, DefaultLifecycleObserver {

    /**
     * Lets callers pass the interval as an int.
     */
    constructor(viewPager: LoopingViewPager, lifecycle: Lifecycle, interval: Int) :
            this(viewPager, lifecycle, interval.toLong())

    private val handler = Handler(Looper.getMainLooper())
    private var scrollerCycle: ScrollerCycle? = null

    /** Whether auto scrolling is allowed at all (switched off while a category carousel shows). */
    var isAutoScroll: Boolean = true
        private set

    /** Whether the timer is posted. */
    var isRunning: Boolean = false
        private set

    private var isResumed: Boolean = false

    /**
     * Reposts itself after every tick, even with one page or none, so the timer keeps running
     * until stop removes it.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            val count = viewPager.adapter?.count ?: 0
            // A single page has nowhere to move, and a missing adapter counts as zero pages.
            if (count > 1) {
                // One past the last page is the looping copy of the first page.
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
            handler.postDelayed(this, interval)
        }
    }

    init {
        lifecycle.addObserver(this)
    }

    fun setScrollerCycle(scrollerCycle: ScrollerCycle) {
        // Detaching from the previous cycle first means only one cycle can switch this scroller.
        this.scrollerCycle?.removeObserver(this)
        this.scrollerCycle = scrollerCycle
        scrollerCycle.addObserver(this)
    }

    fun setAutoScroll(autoScroll: Boolean) {
        isAutoScroll = autoScroll
        if (autoScroll) start() else stop()
    }

    override fun changeAutoScroll(isAutoScroll: Boolean) {
        // A cycle can stop the timer, or start it only where the scroller itself allows it. It
        // never changes isAutoScroll.
        if (isAutoScroll && this.isAutoScroll) start() else stop()
    }

    fun start() {
        // The isRunning guard stops a second runnable from being posted, which would double the
        // scroll rate.
        if (isRunning || !isAutoScroll || !isResumed) return
        isRunning = true
        // The first move comes a full interval after start, not at once.
        handler.postDelayed(scrollRunnable, interval)
    }

    fun stop() {
        isRunning = false
        // removeCallbacks also cancels a tick that is already posted, so no move happens after
        // stop.
        handler.removeCallbacks(scrollRunnable)
    }

    override fun onResume(owner: LifecycleOwner) {
        isResumed = true
        start()
    }

    override fun onPause(owner: LifecycleOwner) {
        isResumed = false
        stop()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        stop()
        scrollerCycle?.removeObserver(this)
        // Leaving both the cycle and the lifecycle means neither calls into the scroller after
        // destruction.
        owner.lifecycle.removeObserver(this)
    }
}
