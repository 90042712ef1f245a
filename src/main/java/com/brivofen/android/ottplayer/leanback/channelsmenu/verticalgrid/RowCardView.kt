/*
 * A leanback card that shows one channel row: the setters write channel and EPG data into views of
 * an inflated layout, and selection drives a delayed height animation. setSelected updates the
 * border and background at once, cancels anything still pending on both main-thread handlers, then
 * posts animateView. animateView runs ResizeAnimation, which grows or shrinks the card, thumbnail
 * and background together and shows or hides the detail texts near full height. Its listener
 * records isExpanded and keeps the progress bar hidden while the animation runs. clearHandler
 * drops the pending posts of both handlers.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.utils.EPGInfoUtil

class RowCardView(context: Context) : BaseCardView(context) {
    private var animationHandler: Handler? = null
    private var scrollHandler: Handler? = null
    var channelId: String = ""
    /**
     * Set when an animation starts, so it holds the direction of the last animation that started,
     * not whether that animation has finished.
     */
    var isExpanded = false
    /**
     * Read only when an expand ends, to decide whether the progress bar becomes visible again.
     */
    var shouldSHowProgressBar = true

    /**
     * Pixel heights of the expanded and collapsed row, read once from dimensions; the thumbnail
     * load and the resize animation both use them.
     */
    var selectedSize = 0
    var notSelectedSize = 0

    init {
        isFocusable = true
        isFocusableInTouchMode = true

        cardType = CARD_TYPE_MAIN_ONLY
        animationHandler = Handler(Looper.getMainLooper())
        scrollHandler = Handler(Looper.getMainLooper())

        LayoutInflater.from(getContext())
            .inflate(R.layout.item_channel_menu_row, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))

        selectedSize = context.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size)
        notSelectedSize =
            context.resources.getDimensionPixelSize(R.dimen.channel_list_not_selected_size)


        // On focus, briefly turn off horizontal scrolling of the title and re-enable it after a second
        setOnFocusChangeListener { view, isSelected ->
            if (isSelected){
                findViewById<TextView>(R.id.channelsMenuRowInfoTitle).setHorizontallyScrolling(false)
                scrollHandler?.postDelayed({
                    findViewById<TextView>(R.id.channelsMenuRowInfoTitle).setHorizontallyScrolling(true)
                }, SECOND)
            }
        }

    }

    fun setChannelNumber(channelNumber: String?) {
        findViewById<TextView>(R.id.channelMenuRowChannelNumber).text = channelNumber
    }

    fun setChannelLogo(channelLogo: Images?) {
        ThumbnailLoadingHelper.loadCenterLogo(findViewById(R.id.channelMenuRowChannelLogo),channelLogo)
    }

    fun setChannelName(channelName: String?) {
        findViewById<TextView>(R.id.channelsMenuChannelName).text = channelName
    }

    fun setCurrentEpgTime(time: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTime).text = time
    }

    fun setCurrentEpgTitle(title: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTitle).text = title
    }

    fun setCurrentEpgDescription(subTitle: String?) {
        findViewById<TextView>(R.id.channelsMenuRowDescription).text = subTitle
    }

    fun setCurrentEpgCategory(category: String?) {
        findViewById<TextView>(R.id.channelsMenuRowCategory).text = category
    }

    fun setCurrentEpgThumb(epg: EPG?) {
        // A null EPG clears the thumbnail instead of loading anything.
        if (epg == null) {
            findViewById<ImageView>(R.id.channelMenuRowChannelThumb).setImageDrawable(null)
        } else {
            // The image is requested at the expanded height, selectedSize, so it already fits when
            // the row grows.
            val opt = RequestOptions()
                .centerCrop()
                .priority(Priority.LOW)
                .error(R.drawable.no_info_channel_list_thumbnail)
                .override(
                    context.resources.getDimensionPixelSize(R.dimen.channel_list_image_width),
                    selectedSize
                )


            if (context != null) {
                // Loading is skipped when the context is an Activity that is already destroyed.
                if (context !is Activity || !(context as Activity).isDestroyed) {
                    EPGInfoUtil.loadThumbnail(context, epg, epg.thumbnail, findViewById(R.id.channelMenuRowChannelThumb), opt)
                }
            }

        }
    }

    fun setNextEpgTime(time: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTimeNext).text = time
    }

    fun setNextEpgTitle(title: String?) {
        findViewById<TextView>(R.id.channelsMenuRowInfoTitleNext).text = title
    }

    fun setNextEpgDescription(subTitle: String?) {
        findViewById<TextView>(R.id.channelsMenuRowDescriptionNext).text = subTitle
    }

    fun setNextEpgCategory(category: String?) {
        findViewById<TextView>(R.id.channelsMenuRowCategoryNext).text = category
    }

    /**
     * max is set before progress because ProgressBar clamps progress to the current max; with an
     * old max of 30, a progress of 50 would be stored as 30.
     */
    fun setEpgProgress(progress: Int, maxProgress: Int) {
        findViewById<ProgressBar>(R.id.channelsMenuSeekBar).max = maxProgress
        findViewById<ProgressBar>(R.id.channelsMenuSeekBar).progress = progress
    }

    private fun changeBordersAndBackGround(focused: Boolean) {
        // A focused row shows its background and overlay and hides the separator line; INVISIBLE
        // keeps the line's space, so the row height does not jump.
        findViewById<View>(R.id.channelsRowBackground).alpha = if (focused) 1F else 0F
        findViewById<View>(R.id.selectedOverlay).alpha = if (focused) 1F else 0F
        findViewById<View>(R.id.channelRowBorderLine).visibility = if (focused) View.INVISIBLE else View.VISIBLE
    }

    private fun animateView(focused: Boolean) {

        // The chosen heights are passed to ResizeAnimation in the order (targetHeight,
        // startHeight), so a focused row animates from notSelectedSize up to selectedSize, and an
        // unfocused one shrinks back.
        val startHeight = if (focused) selectedSize else notSelectedSize
        val endHeight = if (focused) notSelectedSize else selectedSize
        val visibility = if (focused) View.VISIBLE else View.GONE
        val duration = if (focused) DURATION_TO_SHOW else DURATION_TO_HIDE

        // Collapsing a row that never expanded needs no animation; only the border and background
        // are reset.
        if (!isExpanded && !focused) {
            changeBordersAndBackGround(focused)
            return
        }

        val a = ResizeAnimation(
            this, findViewById(R.id.channelMenuRowChannelThumb),
            findViewById<View>(R.id.channelsRowBackground),
            startHeight,
            endHeight, visibility
        )

        a.duration = duration
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // The state flips when the animation starts, so a collapse requested while an
                // expand is still running will still animate.
                isExpanded = focused
                findViewById<ProgressBar>(R.id.channelsMenuSeekBar).visibility = View.INVISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {
                findViewById<ProgressBar>(R.id.channelsMenuSeekBar).visibility =
                    if (focused && shouldSHowProgressBar) View.VISIBLE else View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })

        startAnimation(a)

    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        // Expanding waits 2000 ms so quick scrolling through rows does not expand each one;
        // collapsing waits only 50 ms.
        val delay = if (selected) DELAY_TO_SHOW else DELAY_TO_HIDE

        changeBordersAndBackGround(selected)

        // Clearing both handlers cancels an expand that is still waiting for an earlier focus, and
        // the pending title-scroll re-enable.
        animationHandler?.removeCallbacksAndMessages(null)
        scrollHandler?.removeCallbacksAndMessages(null)

        animationHandler?.postDelayed({
            animateView(selected)
        }, delay)
    }

    fun clearHandler() {
        animationHandler?.removeCallbacksAndMessages(null)
        scrollHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Replaces the thumbnail with the given drawable resource instead of loading an EPG image.
     */
    fun setReducedAccess(imageId: Int) {
        findViewById<ImageView>(R.id.channelMenuRowChannelThumb).setImageDrawable(
            ContextCompat.getDrawable(this.context, imageId))
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setNotificationVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.reminderImageView).visibility = visibility
    }

    fun setHDMarkerVisibility(visible: Boolean) {
        findViewById<ImageView>(R.id.hdMarker).visibility = if (visible) View.VISIBLE else View.GONE
    }


    /**
     * Each frame sets the layout height of the card, thumbnail and background to the interpolated
     * value, then requests a new layout for all three.
     */
    class ResizeAnimation(
        internal var view: View, private val imageView: View,
        private val background: View, private val targetHeight: Int, private val startHeight: Int,
        val visibility: Int
    ) : Animation() {

        /**
         * Returns true because each frame changes layout heights, not only a drawing transform.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }

        override fun applyTransformation(
            interpolatedTime: Float,
            t: Transformation
        ) {

            val newHeight =
                (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()

            view.layoutParams.height = newHeight
            imageView.layoutParams.height = newHeight
            background.layoutParams.height = newHeight

            // The detail texts change visibility only while the height is above selected size
            // minus animation_offset. An expand therefore shows them near its end, and a collapse
            // hides them in its first frames.
            if (newHeight > view.context.resources
                    .getDimensionPixelSize(R.dimen.channel_list_selected_size) - view.resources
                    .getDimensionPixelSize(R.dimen.animation_offset)
            ) {
                view.findViewById<TextView>(R.id.channelsMenuRowCategory).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuRowCategoryNext).visibility = visibility

                view.findViewById<TextView>(R.id.channelsMenuRowDescription).visibility = visibility
                view.findViewById<TextView>(R.id.channelsMenuRowDescriptionNext).visibility = visibility

                view.findViewById<TextView>(R.id.channelsMenuChannelName).visibility = visibility
            }

            view.requestLayout()
            imageView.requestLayout()
            background.requestLayout()
        }
    }

}
