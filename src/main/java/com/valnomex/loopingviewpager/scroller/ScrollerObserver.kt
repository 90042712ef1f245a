/*
 * Lets a ScrollerCycle switch auto scrolling of each subscribed pager on or off.
 */
package com.valnomex.loopingviewpager.scroller

/**
 * Subscriber of a [ScrollerCycle]: told whether the pager should scroll on its own.
 */
interface ScrollerObserver {
    fun changeAutoScroll(isAutoScroll: Boolean)
}
