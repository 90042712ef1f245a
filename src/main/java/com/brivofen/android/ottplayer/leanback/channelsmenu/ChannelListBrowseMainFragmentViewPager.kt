/*
 * Page changes are replaced with an animated fake drag. setCurrentItem first offers the index to
 * an optional listener; otherwise it starts a ValueAnimator whose values are turned into pixel
 * deltas for fakeDragBy. The animator and the last animated value are shared between
 * fakeDragToItem and the update listener, so each request cancels the running animator and resets
 * that value before a new drag begins. Key events are swallowed while a drag runs, so input cannot
 * interleave with the scripted movement.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.animation.DecelerateInterpolator

import androidx.viewpager.widget.ViewPager

import com.brivofen.android.ottplayer.R

class ChannelListBrowseMainFragmentViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Last animated value seen by the update listener; reset to 0 at every start and repeat,
     * because each pass of the animator starts again from 0.
     */
    private var mLastDragPosition = 0
    private var mFakeDragAnimator: Animator? = null
    var onSetCurrentItemListener: OnSetCurrentItemListener? = null

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        onSetCurrentItemListener?.run {
            if (onSetCurrentItem(item)) {
                // the listener has handled the event
                return
            }
        }
        if (item == currentItem) {
            // nothing to do
            return
        }
        // Only the direction of item is used, so the drag covers one view width however far item
        // is from currentItem.
        fakeDragToItem(item > currentItem, 1)
    }

    // Swallow key events while a fake drag is running
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (isFakeDragging) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * iterationCount is the number of full-width passes; each pass is a separate begin and end of
     * a fake drag.
     */
    private fun fakeDragToItem(isIncrement: Boolean, iterationCount: Int) {
        mFakeDragAnimator?.run {
            cancel()
        }
        mFakeDragAnimator = null
        mLastDragPosition = 0
        // If beginFakeDrag returns false, no animator is started and the request is dropped.
        if (beginFakeDrag()) {
            mFakeDragAnimator = getFakeDragAnimator(isIncrement, iterationCount).apply {
                start()
            }
        }
    }

    private fun getFakeDragAnimator(isIncrement: Boolean, iterationCount: Int): Animator {
        val duration: Long =
            context.resources.getInteger(R.integer.channel_list_main_fragment_page_flip_animation_duration_ms)
                .toLong()
        // The animation runs from 0 to width, so the deltas fed to fakeDragBy add up to one view
        // width per pass.
        return ValueAnimator.ofInt(0, width).apply {
            setDuration(duration)
            // An iterationCount of 1 gives a repeatCount of 0, which is a single pass.
            repeatCount = (iterationCount - 1)
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator: ValueAnimator ->
                animator.animatedValue.let nullCheck@{ currentValue ->
                    if (currentValue !is Int) {
                        return@nullCheck
                    }
                    // Values 0, 120 and 300 give deltas of 120 and 180; a positive fakeDragBy
                    // moves towards the previous page, so the deltas are negated to advance.
                    val currentDragPosition = currentValue - mLastDragPosition
                    mLastDragPosition = currentValue
                    if (currentDragPosition > 0) {
                        fakeDragBy(
                            currentDragPosition.toFloat() * (if (isIncrement) {
                                // drag towards the next page
                                -1
                            } else {
                                // drag towards the previous page
                                1
                            })
                        )
                    }
                }
            }
            addListener((object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                    // The current drag ends so the pager can settle on a page, then a fresh drag
                    // starts from position 0 for the next pass.
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                    mLastDragPosition = 0
                    beginFakeDrag()
                }

                override fun onAnimationEnd(animation: Animator) {
                    // End and cancel both finish the drag, so isFakeDragging does not stay true
                    // and keep blocking keys.
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                }

                override fun onAnimationStart(animation: Animator) {}
            }))
        }
    }

    interface OnSetCurrentItemListener {
        // returns true if event has been handled and false if the viewpager should handle the event itself
        fun onSetCurrentItem(item: Int): Boolean
    }
}
