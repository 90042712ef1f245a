/*
 * Wraps a FragmentStatePagerAdapter so a ViewPager can loop. With more than one page, two extra
 * positions are added, and each item, title and width lookup is mapped back to a real page through
 * LoopingUtil.getPagerPosition.
 */
package com.valnomex.loopingviewpager.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.valnomex.loopingviewpager.util.LoopingUtil

class InternalFragmentStatePagerAdapter(
    private val pagerAdapter: FragmentStatePagerAdapter,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return pagerAdapter.getItem(LoopingUtil.getPagerPosition(pagerAdapter, position))
    }


    override fun getCount(): Int {
        val originalCount = pagerAdapter.count
        // For example, 3 real pages give 5 positions: position 0 shows page 2 and position 4 shows
        // page 0. A single page or none passes through unchanged.
        return if (originalCount > 1) originalCount + 2 else originalCount
    }

    override fun getItemPosition(`object`: Any): Int {
        return pagerAdapter.getItemPosition(`object`)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pagerAdapter.getPageTitle(LoopingUtil.getPagerPosition(pagerAdapter, position))
    }

    override fun getPageWidth(position: Int): Float {
        return pagerAdapter.getPageWidth(LoopingUtil.getPagerPosition(pagerAdapter, position))
    }
}
