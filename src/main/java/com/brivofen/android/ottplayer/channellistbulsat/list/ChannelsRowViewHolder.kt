/*
 * Binds one channel row of a Leanback list and drives its focus, selection and resize effects.
 * bind fills the number, name and logo, and chooses between a static or live thumbnail based on
 * lock and radio state. A focus listener shows the border. select and unSelect toggle a
 * second-level state that hides the border, shows the thumb overlay and posts to the LiveData
 * passed in, which any holder given the same instance observes. animateView posts a delayed height
 * animation on a main-looper handler, and unbind cancels those posts and leaves second-level
 * selection.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.Presenter
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model.ChannelItemRow
import com.brivofen.android.ottplayer.utils.isRadio
import com.brivofen.android.ottplayer.utils.setImageResOrHide
import com.brivofen.android.ottplayer.utils.showOrHide

class ChannelsRowViewHolder(
    private val itemView: View,
    private val secondOverlayLiveData: MutableLiveData<Boolean>
) : Presenter.ViewHolder(
    itemView
) {

    private val channelThumbImageView = itemView.findViewById<ImageView>(R.id.channel_thumb)
    private val channelWallLogo = itemView.findViewById<ImageView>(R.id.channel_static_logo)
    private val channelNumberTextView =
        itemView.findViewById<TextView>(R.id.channel_number_text_view)
    private val channelLogoImageView =
        itemView.findViewById<ImageView>(com.bulsat.android.bbox.R.id.iv_channel_logo)
    private val channelNameTextView = itemView.findViewById<TextView>(R.id.channel_name_text_view)
    private val selectedBorder: View = itemView.findViewById(R.id.selected_border)
    private val thumbOverlay: View = itemView.findViewById(R.id.thumb_overlay)
    private val paidOverlay: ImageView = itemView.findViewById(R.id.paid_channel_overlay)
    private val noAccessIcon: ImageView = itemView.findViewById(R.id.no_access_icon)
    private val adultIcon: ImageView = itemView.findViewById(R.id.adult_icon)
    /**
     * Set when a resize animation starts, so animateView can skip collapsing a row that never
     * expanded.
     */
    private var isExpanded = false
    /**
     * Holds only the delayed animation posts, so removeCallbacksAndMessages(null) cancels all of
     * them.
     */
    private val animationHandler = Handler(Looper.getMainLooper())

    private var channelItem: ChannelItemRow? = null
    /**
     * True while the row is in second-level selection; select uses it to tell a first press from a
     * later one.
     */
    private var isSecondLevelSelect = false

    /**
     * Grows the root view and the thumbnail to the same interpolated height; startH 100 and
     * targetH 200 give 150 at interpolatedTime 0.5.
     */
    private class ResizeAnimation(
        rootView: View, imageView: View, targetH: Int, startH: Int,
        val visibility: Int
    ) : Animation() {
        internal var rootView: View = rootView
        private val targetHeight: Int = targetH
        private val startHeight: Int = startH
        private var imageView: View = imageView


        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            val newHeight =
                (startHeight + (targetHeight - startHeight) * interpolatedTime).toInt()
            rootView.layoutParams.height = newHeight
            imageView.layoutParams.height = newHeight
            rootView.requestLayout()
            imageView.requestLayout()
        }

        /**
         * The layout height changes on every frame.
         */
        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    init {
        // Losing focus also leaves second-level selection, so no unfocused row keeps its overlay.
        itemView.setOnFocusChangeListener { v, hasFocus ->
            selectedBorder.alpha = if (hasFocus) 1f else 0f
            if (!hasFocus) {
                toggleSecondLevelSelect(false)
            }
        }

        (itemView.context as? FragmentActivity)?.let {
            // Observed with the activity's lifecycle, and only when the context is a
            // FragmentActivity.
            secondOverlayLiveData.observe(it) { show: Boolean ->
                thumbOverlay.visibility = if (show) View.VISIBLE else View.GONE
            }
        }
    }

    fun bind(item: Any?) {
        channelItem = item as? ChannelItemRow
        // Input that is not a ChannelItemRow leaves the views showing the previous channel.
        if (channelItem == null) return

        setCurrentEpgThumb(channelItem!!)

        // A null channel number shows empty text.
        channelNumberTextView.text = channelItem?.channelNumber?.toString()?:""
        ThumbnailLoadingHelper.loadCenterLogo(channelLogoImageView, channelItem?.channelLogo)
        channelNameTextView.text = channelItem?.channelName

        // Each bind starts with the overlay hidden, whatever the LiveData last held.
        thumbOverlay.visibility = View.GONE
    }

    fun unbind() {
        animationHandler.removeCallbacksAndMessages(null)
        toggleSecondLevelSelect(false)
    }

    /**
     * The first call enters second level and returns false. Later calls, until the row unselects
     * or loses focus, return true.
     */
    fun select(): Boolean {
        return if (!isSecondLevelSelect) {
            toggleSecondLevelSelect(true)
            // postValue dispatches on the main thread later, so observers update after this
            // returns.
            secondOverlayLiveData.postValue(true)
            false
        } else {
            true
        }
    }

    fun unSelect() {
        toggleSecondLevelSelect(false)
        secondOverlayLiveData.postValue(false)
    }

    fun updateAccessIcons(channelItem: ChannelItemRow) {
        adultIcon.showOrHide(channelItem.isAdult)
        // An access value of 0 shows the paid overlay and paid icon. Otherwise, a locked channel
        // gets the lock icon, and 0 passes no resource.
        paidOverlay.showOrHide(channelItem.access == 0)
        noAccessIcon.setImageResOrHide(
            when {
                channelItem.access == 0 -> R.drawable.ic_bbox_paid_channel
                channelItem.isLocked() == true -> R.drawable.ic_bbox_lock_channel
                else -> 0
            }
        )
    }

    private fun toggleSecondLevelSelect(show: Boolean) {
        isSecondLevelSelect = show
        thumbOverlay.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            selectedBorder.alpha = 0f
        } else {
            // The border returns only if the row still has focus. Otherwise it stays hidden.
            if (itemView.hasFocus()) {
                selectedBorder.alpha = 1f
            }
        }
    }

    private fun setCurrentEpgThumb(channel: ChannelItemRow) {
        val context = itemView.context
        val thumbnailSizeWidth =
            context.resources.getDimensionPixelSize(R.dimen.channel_list_image_width)
        // The height uses the selected row size, so the thumbnail is sized for the expanded row.
        val thumbnailSizeHeight =
            itemView.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size)

        val options = RequestOptions()
            .centerCrop()
            .priority(Priority.LOW)
            .error(R.drawable.no_info_thumbnail)
            .skipMemoryCache(true)
            .override(thumbnailSizeWidth, thumbnailSizeHeight)

        if (context is Activity) {
            // No load starts for a destroyed activity.
            if (context.isDestroyed) return
        }

        val channelItem = ChannelController.getChannelItemByID(channel.channelId)
        val isRadio = channelItem.isRadio()
        // Locked channels, and radio channels with a cover, load a static thumb from coverUrl. All
        // others load a live thumbnail by channel id.
        if (channel.isLocked() == true || (isRadio && channel.coverUrl != null)) {
            ThumbnailLoadingHelper.loadThumb(
                channel.coverUrl,
                channel.channelId,
                channelThumbImageView,
                options
            )
            // For radio with a cover, the channel logo is also shown over the cover.
            if (isRadio && channel.coverUrl != null) {
                ThumbnailLoadingHelper.loadCenterLogo(channelWallLogo, channel.channelLogo)
                channelWallLogo.visibility = View.VISIBLE
            } else {
                channelWallLogo.visibility = View.GONE
            }
        } else {
            ThumbnailLoadingHelper.loadLiveThumb(
                channel.channelId,
                channelThumbImageView,
                options
            )
            channelWallLogo.visibility = View.GONE
        }

    }

    fun animateView(hasFocus: Boolean) {
        animationHandler.removeCallbacksAndMessages(null)
        // Gaining focus waits 200 ms, so fast scrolling cancels the expansion before it runs.
        // Losing focus runs at once.
        val animationDelay = if (hasFocus) 200L else 0L

        animationHandler.postDelayed({
            // A collapse for a row that is not expanded does nothing.
            if (!isExpanded && !hasFocus) return@postDelayed

            val v = itemView
            val dimensionSelectedSize =
                v.resources.getDimensionPixelSize(R.dimen.channel_list_selected_size)
            val dimensionNotSelectedSize =
                v.resources.getDimensionPixelSize(R.dimen.channel_list_not_selected_size)
            val toH = if (hasFocus) dimensionSelectedSize else dimensionNotSelectedSize
            val startH = if (hasFocus) dimensionNotSelectedSize else dimensionSelectedSize
            val visibility = if (hasFocus) View.VISIBLE else View.GONE
            // Used as the duration: expanding takes 150 ms and collapsing is immediate.
            val animationDelay = if (hasFocus) 150L else 0L

            val anim = ResizeAnimation(v, channelThumbImageView, toH, startH, visibility)
            anim.duration = animationDelay
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // Updated at start, so a collapse queued during expansion sees the row as
                    // expanded.
                    isExpanded = hasFocus
                }

                override fun onAnimationEnd(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

            })
            v.startAnimation(anim)
        }, animationDelay)
    }
}
