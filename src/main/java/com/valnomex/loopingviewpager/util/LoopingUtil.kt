package com.valnomex.loopingviewpager.util

import androidx.viewpager.widget.PagerAdapter

object LoopingUtil {
    /**
     * Get internal position of a page.
     *
     * @param originalAdapter [PagerAdapter].
     * @param pagerPosition pager position.
     * @return Internal position.
     */
    fun getInternalPosition(originalAdapter: PagerAdapter?, pagerPosition: Int): Int {
        // With more than one page, an extra page sits before the first, so the internal position
        // is pagerPosition + 1.
        return if (originalAdapter != null && originalAdapter.count > 1) pagerPosition + 1 else pagerPosition
    }

    /**
     * Get position of real page.
     *
     * @param originalAdapter [PagerAdapter].
     * @param internalPosition Internal position.
     * @return Real item position.
     */
    fun getPagerPosition(originalAdapter: PagerAdapter?, internalPosition: Int): Int {
        val count = originalAdapter?.count ?: 0
        // For example, with count 3: internal 0 maps to 2 (last), 4 maps to 0 (first), and 2 maps
        // to 1.
        return when (internalPosition) {
            0 -> count - 1
            count + 1 -> 0
            else -> internalPosition - 1
        }
    }
}
