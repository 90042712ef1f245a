/*
 * Makes a ViewPager loop. The superclass gets an InternalPagerAdapter with count + 2 slots, and
 * every position that crosses the public API is translated through LoopingUtil. The superclass
 * works in slot indices, where the first and last slots are the copies; callers, listeners and the
 * D-pad see only adapter positions. boundaryJumper is registered directly on the superclass and
 * re-added whenever listeners are cleared; it moves the pager off a copy once scrolling goes idle.
 * PositionListener hides that move from callers. With one page or none there are no copies, and
 * positions pass through unchanged.
 */
package com.valnomex.loopingviewpager.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.valnomex.loopingviewpager.util.LoopingUtil

/**
 * A ViewPager whose pages loop: with more than one page, a copy of the last page stands before the
 * first and a copy of the first after the last; when a scroll settles on a copy, the pager jumps
 * to the real page. Positions seen by callers (currentItem, setCurrentItem, page change listeners)
 * are those of the given adapter.
 */
open class LoopingViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * The caller's adapter. The superclass only ever holds the InternalPagerAdapter that wraps it,
     * and getAdapter returns this one instead.
     */
    private var originalAdapter: PagerAdapter? = null
    /**
     * Keyed by the caller's listener, so removeOnPageChangeListener can find the wrapper that the
     * superclass actually holds.
     */
    private val listenerWrappers = HashMap<OnPageChangeListener, OnPageChangeListener>()

    private val boundaryJumper = object : SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            val adapter = originalAdapter ?: return
            // Waiting for idle lets a smooth scroll onto a copy finish on screen before the silent
            // move. With one page there are no copies.
            if (state != SCROLL_STATE_IDLE || adapter.count <= 1) return
            // super@ reads the raw slot index, which this class's getCurrentItem would already
            // have translated. For example, with 3 pages the slots run from 0 to 4, and 4 is the
            // copy of page 0.
            val internal = super@LoopingViewPager.getCurrentItem()
            if (internal == 0 || internal == adapter.count + 1) {
                // Calling the superclass directly bypasses this class's setCurrentItem, which
                // expects adapter positions. With no animation, settling on the copy of page 0
                // moves unseen to page 0's own slot.
                super@LoopingViewPager.setCurrentItem(
                    LoopingUtil.getInternalPosition(adapter, LoopingUtil.getPagerPosition(adapter, internal)),
                    false
                )
            }
        }
    }

    init {
        // Added through super, so it is never wrapped in a PositionListener and sees slot indices.
        super.addOnPageChangeListener(boundaryJumper)
    }

    override fun clearOnPageChangeListeners() {
        super.clearOnPageChangeListeners()
        listenerWrappers.clear()
        // Clearing also removed boundaryJumper, so it is added back. Without it the pager would
        // stay on a copy.
        super.addOnPageChangeListener(boundaryJumper)
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        originalAdapter = adapter
        // A null adapter is passed on as null, which empties the pager.
        super.setAdapter(adapter?.let { InternalPagerAdapter(it) })
        if (adapter != null && adapter.count > 1) {
            // Starts on page 0's own slot rather than slot 0, which holds the copy of the last
            // page.
            super.setCurrentItem(LoopingUtil.getInternalPosition(adapter, 0), false)
        }
    }

    override fun getAdapter(): PagerAdapter? = originalAdapter

    override fun getCurrentItem(): Int {
        // Before any adapter is set, the raw index is returned.
        val adapter = originalAdapter ?: return super.getCurrentItem()
        return if (adapter.count > 1) LoopingUtil.getPagerPosition(adapter, super.getCurrentItem())
        else super.getCurrentItem()
    }

    override fun setCurrentItem(item: Int) {
        // Animates only once the view has been laid out, so choosing a page during setup moves
        // there immediately.
        setCurrentItem(item, isLaidOut)
    }

    /**
     * One page before the first or after the last is the looping copy at that end: a smooth
     * scroll goes there and then jumps to the real page; a jump goes to the real page at once.
     */
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        val count = originalAdapter?.count ?: 0
        // A jump passes through no copy, so the target wraps with floorMod: with 3 pages, -1
        // becomes 2 and 3 becomes 0. A smooth scroll keeps -1 or count, so it is aimed at the copy
        // slot.
        val target = if (!smoothScroll && count > 1) Math.floorMod(item, count) else item
        super.setCurrentItem(LoopingUtil.getInternalPosition(originalAdapter, target), smoothScroll)
    }

    /**
     * The D-pad moves one page in the looping order, so it never stops at either end. (ViewPager
     * would pass its own page index to setCurrentItem, which takes the adapter's positions here.)
     */
    override fun arrowScroll(direction: Int): Boolean {
        val count = originalAdapter?.count ?: 0
        if (count > 1) {
            when (direction) {
                View.FOCUS_LEFT, View.FOCUS_BACKWARD -> {
                    // From page 0 this asks for -1, so the smooth scroll goes to the copy of the
                    // last page and settles there.
                    setCurrentItem(currentItem - 1, true)
                    return true
                }
                View.FOCUS_RIGHT, View.FOCUS_FORWARD -> {
                    setCurrentItem(currentItem + 1, true)
                    return true
                }
            }
        }
        // Other directions, and pagers with one page or none, keep ViewPager's own handling.
        return super.arrowScroll(direction)
    }

    override fun addOnPageChangeListener(listener: OnPageChangeListener) {
        // The superclass holds only the wrapper, so every callback is translated before the caller
        // sees it.
        val wrapper = PositionListener(listener)
        listenerWrappers[listener] = wrapper
        super.addOnPageChangeListener(wrapper)
    }

    override fun removeOnPageChangeListener(listener: OnPageChangeListener) {
        // A listener that was never added finds no wrapper and is ignored.
        listenerWrappers.remove(listener)?.let { super.removeOnPageChangeListener(it) }
    }

    /** Reports the real positions to a caller's listener; the jump from a copy to its page is not a new selection. */
    private inner class PositionListener(private val listener: OnPageChangeListener) : OnPageChangeListener {
        /**
         * -1 matches no page, so the first selection always reaches the caller.
         */
        private var lastSelected = -1

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            val adapter = originalAdapter
            val real = if (adapter != null && adapter.count > 1) {
                // A position on a copy maps to the page it copies, so a drag across the loop's
                // seam reports the real neighbouring page.
                LoopingUtil.getPagerPosition(adapter, position)
            } else position
            listener.onPageScrolled(real, positionOffset, positionOffsetPixels)
        }

        override fun onPageSelected(position: Int) {
            val adapter = originalAdapter
            val real = if (adapter != null && adapter.count > 1) {
                LoopingUtil.getPagerPosition(adapter, position)
            } else position
            // The jump off a copy selects the same real page a second time. Arriving at the copy
            // of page 0 reports 0, and the jump to page 0's slot reports 0 again; that repeat is
            // dropped.
            if (real != lastSelected) {
                lastSelected = real
                listener.onPageSelected(real)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {
            listener.onPageScrollStateChanged(state)
        }
    }

    /** Wraps a plain adapter with the two looping copies at its ends. */
    private class InternalPagerAdapter(private val adapter: PagerAdapter) : PagerAdapter() {

        init {
            // Passes the caller's data changes on to the superclass, so it recounts pages and
            // copies.
            adapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    notifyDataSetChanged()
                }
            })
        }

        /**
         * Maps a wrapper slot to the caller's page. With one page or none, slots and pages are the
         * same.
         */
        private fun real(position: Int): Int =
            if (adapter.count > 1) LoopingUtil.getPagerPosition(adapter, position) else position

        override fun getCount(): Int {
            val originalCount = adapter.count
            // Two extra slots hold the copies, so 3 pages give 5. A single page gets no copies and
            // cannot loop.
            return if (originalCount > 1) originalCount + 2 else originalCount
        }

        /**
         * The caller's adapter may be asked for the same page twice while a real slot and a copy
         * are both near the screen. With 2 pages, both slots beside page 0 are page 1.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            adapter.instantiateItem(container, real(position))

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            adapter.destroyItem(container, real(position), obj)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean = adapter.isViewFromObject(view, obj)

        override fun getItemPosition(obj: Any): Int = adapter.getItemPosition(obj)

        override fun startUpdate(container: ViewGroup) = adapter.startUpdate(container)

        override fun finishUpdate(container: ViewGroup) = adapter.finishUpdate(container)

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) =
            adapter.setPrimaryItem(container, real(position), obj)

        override fun getPageTitle(position: Int): CharSequence? = adapter.getPageTitle(real(position))

        override fun getPageWidth(position: Int): Float = adapter.getPageWidth(real(position))
    }
}
