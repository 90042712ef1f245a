/*
 * Drives a LoopingViewPager holding an AutoScrollCarouselAdapter of three banners inside a bare
 * FragmentActivity, with no backend. Positions past either end wrap round, by setCurrentItem and
 * by arrow keys. A page-change listener records every selected position. An AutoScroller with a 10
 * 000 ms interval then moves the pager forward each time the looper clock passes that interval. A
 * ScrollerCycle and setAutoScroll each decide whether it may move.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.brivofen.android.ottplayer.carouselslider.AutoScrollCarouselAdapter
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.valnomex.loopingviewpager.scroller.AutoScroller
import com.valnomex.loopingviewpager.scroller.ScrollerCycle
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The launcher carousel: its pages loop past both ends, and the auto scroller moves it on while
 * the carousel may scroll.
 */
@RunWith(RobolectricTestRunner::class)
class CarouselLoopingTest {

    /**
     * Banners built from the same n compare equal, which the assertEquals on adapter data relies
     * on.
     */
    private fun banner(n: Int) = CarouselItem.CarouselBanner("http://127.0.0.1:1/$n.png", null, n, null, null, null, "t$n", "d$n")

    @Test
    fun carouselLoopsPastBothEndsAndAutoScrollsForward() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val pager = LoopingViewPager(activity)
        activity.setContentView(pager, ViewGroup.LayoutParams(800, 300))
        val adapter = AutoScrollCarouselAdapter(listOf(banner(0), banner(1), banner(2)))
        pager.adapter = adapter
        val selected = mutableListOf<Int>()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                selected.add(position)
            }
        })
        // Runs the pending work so the pager has settled on its first page before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pager.currentItem)
        // Back from the first page is the last one, forward from the last is the first.
        pager.setCurrentItem(-1, false)
        assertEquals(2, pager.currentItem)
        assertEquals(banner(2), adapter.getItemDataForPosition(pager.currentItem))
        pager.setCurrentItem(3, false)
        assertEquals(0, pager.currentItem)
        // The initial page 0 fired no onPageSelected, so only the two jumps are recorded.
        assertEquals(listOf(2, 0), selected)
        // The D-pad does the same: left from the first page shows the last.
        pager.arrowScroll(View.FOCUS_LEFT)
        assertEquals(2, pager.currentItem)
        pager.arrowScroll(View.FOCUS_RIGHT)
        assertEquals(0, pager.currentItem)
        // Drops the arrow-key selections so the list below holds only the manual jump and the
        // timed moves.
        selected.clear()

        val cycle = ScrollerCycle()
        // The last argument is the interval in milliseconds, as the 10 000 ms idle steps below
        // show.
        val scroller = AutoScroller(pager, activity.lifecycle, 10_000)
        scroller.setScrollerCycle(cycle)
        pager.setCurrentItem(2, false)
        // One interval of looper time fires one move: 2 wraps to 0, and the next interval moves 0
        // to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000))
        // The timer moved on from the last page to the first.
        assertEquals(0, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000))
        assertEquals(1, pager.currentItem)
        // The 2 is the manual setCurrentItem above, followed by the two timed moves.
        assertEquals(listOf(2, 0, 1), selected)

        // While the carousel has focus (or is switched off) it stays where it is.
        cycle.onChangeAutoScroll(false)
        // Three intervals pass with no move while the cycle is off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_000))
        assertEquals(1, pager.currentItem)
        cycle.onChangeAutoScroll(true)
        // Turning the cycle back on is not enough while the scroller itself is off, so the page
        // stays at 1.
        scroller.setAutoScroll(false)
        cycle.onChangeAutoScroll(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30_000))
        assertEquals(1, pager.currentItem)
    }
}
