/*
 * Fills a Leanback card with one of three kinds of item and manages its focus effects and
 * colour-key feedback. The three kinds are a static placeholder entry, a channel shown through its
 * current EPG programme, or an EPG programme resolved back to its channel. setItemProperties is
 * the entry point. It sends static items to handleStaticItem; otherwise it resolves a ChannelItem
 * and an EPG, then refreshes the action buttons, thumbnail, radio logo, channel number, bottom
 * bar, access and adult icons, and reminder marker. Most of these choices compare the programme
 * start with server time in seconds. The focus listener set in init dims or brightens the action
 * buttons, delays the selected border and the title marquee, and stops the play animation; unbind
 * clears images and texts so a recycled holder keeps nothing from its previous item.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels

import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.StaticEpgObject
import com.brivofen.android.ottplayer.model.isFavorite
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.isHD
import com.brivofen.android.ottplayer.utils.isRadio
import com.brivofen.android.ottplayer.utils.setImageResOrHide
import com.brivofen.android.ottplayer.utils.setTextOrHide
import com.brivofen.android.ottplayer.utils.showOrHide

/**
 * The constructor flags are fixed for the holder's lifetime and gate which card elements
 * setItemProperties may show: logo, number, rating, HD icon, adult details, reminder marker and
 * action buttons.
 */
class AbstractCardViewHolder(
    private val root: View,
    private val showLogo: Boolean = true,
    private val showNumber: Boolean = true,
    private val showRating: Boolean = true,
    private val showQuality: Boolean = true,
    private val showAdultInfoIfUnlocked: Boolean = false,
    private val shouldIgnoreReminderIcon: Boolean,
    private val shouldShowActionButtons: Boolean
) : Presenter.ViewHolder(root) {

    private val cardThumbnailImage = root.findViewById<ImageView>(R.id.iv_epg)
    private val staticCardImage = root.findViewById<ImageView>(R.id.iv_static_card)
    private val channelWallLogo = root.findViewById<ImageView>(R.id.iv_static_channel_logo)
    private val labelTextView = root.findViewById<TextView>(R.id.tv_label)
    private val channelPlayAnimation = root.findViewById<ImageView>(R.id.iv_play_channel_animation)
    private val channelNumberBackground = root.findViewById<ImageView>(R.id.channel_number_background)
    private val channelNumberTv = root.findViewById<AppCompatTextView>(R.id.tv_channel_number)
    private val selectedBorder = root.findViewById<View>(R.id.iv_selected_background)
    private val actionFavorite = root.findViewById<ImageButton>(R.id.iv_favorite_action)
    private val actionPlay = root.findViewById<ImageButton>(R.id.iv_play_action)
    private val actionReminder = root.findViewById<ImageButton>(R.id.iv_reminder_action)
    private val noAccessIcon = root.findViewById<ImageView>(R.id.iv_no_access_icon)
    private val paidAccessOverlay = root.findViewById<ImageView>(R.id.iv_paid_channel_overlay)
    private val adultIcon = root.findViewById<ImageView>(R.id.iv_adult_icon)
    private val reminderIcon = root.findViewById<ImageView>(R.id.iv_reminder_icon)
    private val bottomBackgroundView = root.findViewById<View>(R.id.bottom_container_background)
    private val channelLogo = root.findViewById<ImageView>(R.id.iv_channel_logo)
    private val logoSeparator = root.findViewById<View>(R.id.logo_separator)
    private val epgTitle = root.findViewById<AppCompatTextView>(R.id.tv_title)
    private val duration = root.findViewById<AppCompatTextView>(R.id.tv_duration)
    private val icIsLive = root.findViewById<ImageView>(R.id.ic_live)
    private val hdIcon = root.findViewById<ImageView>(R.id.ic_hd)
    private val rating = root.findViewById<AppCompatTextView>(R.id.tv_rating)
    private val ratingStarImage = root.findViewById<ImageView>(R.id.iv_rating)

    /**
     * Only the delayed marquee start is posted to this handler, so
     * removeCallbacksAndMessages(null) on it cancels that alone and not posts on the view.
     */
    private val scrollingHandler = Handler(Looper.getMainLooper())

    /**
     * Reads root.isSelected when it runs, not when it is posted, so the border follows the
     * selection state 100 ms after focus arrives.
     */
    private val borderSetSelectedRunnable = Runnable {
        selectedBorder.isSelected = root.isSelected
    }

    init {
        root.setOnFocusChangeListener { view, hasFocus ->
            view.removeCallbacks(borderSetSelectedRunnable)
            selectedBorder.isSelected = false
            stopPlayChannelAnimation()
            if (hasFocus) {
                if (shouldShowActionButtons) {
                    actionFavorite.alpha = 1.0f
                    actionPlay.alpha = 1.0f
                    actionReminder.alpha = 1.0f
                }
                // The title starts scrolling only after 1500 ms of continuous focus; losing focus
                // earlier cancels this post.
                scrollingHandler.postDelayed( { epgTitle.setHorizontallyScrolling(true)
                    epgTitle.isSelected = true}, 1500)
                view.postDelayed(borderSetSelectedRunnable, 100)
            } else {
                if (shouldShowActionButtons) {
                    actionFavorite.alpha = 0.6f
                    actionPlay.alpha = 0.6f
                    actionReminder.alpha = 0.6f
                }
                epgTitle.setHorizontallyScrolling(false)
                scrollingHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * Shows a pressed state on the button for 300 ms and then clears it; it only changes the look
     * and does not call the button's click listener.
     */
    private fun click(button: ImageButton) {
        button.isPressed = true
        button.invalidate()
        button.postDelayed({
            button.isPressed = false
            button.invalidate()
        }, 300)
    }

    /**
     * The red, green and yellow keys give press feedback on play, reminder and favourite
     * respectively; any other key code is ignored.
     */
    fun consumeKeyEvent(keyCode: Int) {
        when (keyCode) {
            KeyEvent.KEYCODE_PROG_RED ->  click(actionPlay)
            KeyEvent.KEYCODE_PROG_GREEN ->  click(actionReminder)
            KeyEvent.KEYCODE_PROG_YELLOW ->  click(actionFavorite)
        }
    }

    /**
     * A null item changes nothing, and a StaticEpgObject takes its own path. After that, a
     * ChannelItem uses its currentEpg, while an EPG looks up its channel by chan_id. If either the
     * channel or the programme is missing, the method returns early with the thumbnail already
     * made visible and the other views as they were.
     */
    fun setItemProperties(item: Any?, updateThumb: Boolean = true) {
        if (item == null) { return }
        val staticEpgObject = item as? StaticEpgObject
        if (staticEpgObject != null) {
            handleStaticItem(staticEpgObject)
            return
        }
        cardThumbnailImage.visibility = View.VISIBLE
        staticCardImage.visibility = View.GONE
        labelTextView.visibility = View.GONE

        val channelItem = if (item is ChannelItem) {
            item
        } else if (item is EPG) {
            ChannelController.getChannelItemByID(item.chan_id)
        } else {
            null
        }
        if (channelItem == null) { return }

        val selectedEpg = if (item is ChannelItem) {
            (item as? ChannelItem)?.currentEpg
        } else if (item is EPG) {
            item
        } else {
            null
        }
        if (selectedEpg == null) { return }

        // Server time is in seconds, the same unit as EPG start and stop, so the two can be
        // compared directly.
        val currentTime: Long = ServerTimeHelper.getCurrentTimeInSecconds()
        updateActionButtons(currentTime, selectedEpg)
        val isLive = selectedEpg.isCurrent()
        // Passing updateThumb = false refreshes the text and icons without reloading the image.
        if (updateThumb) {
            updateThumbnail(selectedEpg, currentTime, channelItem, isLive)
        }
        updateChannelWallLogo(item, channelItem, currentTime)

        // The number is shown only for a ChannelItem whose programme is live; INVISIBLE keeps the
        // background's layout space while hiding it.
        if (showNumber && (isLive && item is ChannelItem)) {
            channelNumberBackground.visibility = View.VISIBLE
            channelNumberTv.text = channelItem.channelNumber.toString()
        } else {
            channelNumberBackground.visibility = View.INVISIBLE
            channelNumberTv.text = null
        }
        updateCardBottomInformation(channelItem, isLive, selectedEpg)
        updateAccessIcons(channelItem)
        adultIcon.showOrHide(channelItem.isAdult)

        if(shouldIgnoreReminderIcon) {
            reminderIcon.visibility = View.GONE
        } else {
            // The reminder marker only applies to programmes still to come. For example, start
            // 1000 and now 900 shows it if isHasReminder is set, while start 900 and now 1000
            // hides it.
            if (selectedEpg.start > currentTime) {
                reminderIcon.showOrHide(selectedEpg.isHasReminder)
            } else {
                reminderIcon.visibility = View.GONE
            }
        }

        // Binding always stops the marquee; the focus listener turns scrolling back on 1500 ms
        // after the next focus.
        epgTitle.setHorizontallyScrolling(false)
    }

    private fun updateThumbnail(epg: EPG, currentTimestamp: Long, channel: ChannelItem, isLive: Boolean) {
        // A future programme gets the fixed "next" drawable. Clearing Glide first stops a pending
        // load from replacing it.
        if (epg.start > currentTimestamp) {
            Glide.with(cardThumbnailImage).clear(cardThumbnailImage)
            cardThumbnailImage.setImageDrawable(
                ContextCompat.getDrawable(
                    root.context,
                    R.drawable.card_next_thumbnail
                )
            )
        } else {
            // An adult channel counts as locked unless this holder reveals adult info and the
            // channel is not locked. For example, isAdult true, showAdultInfoIfUnlocked true and
            // isLocked false gives false, so thumbUrl is null.
            val isAdultLocked = channel.isAdult && (!showAdultInfoIfUnlocked || channel.isLocked == true)
            // An unlocked adult channel shows the EPG thumbnail instead of the channel one
            val thumbUrl = if (channel.isAdult && !isAdultLocked) null else channel.thumbnailUrl
            setImageDrawable(getEpgThumb(epg, isLive), thumbUrl, isLive)
        }

        cardThumbnailImage.visibility = View.VISIBLE
    }

    private fun updateActionButtons(currentTimestamp: Long, epg: EPG) {
        if (shouldShowActionButtons.not()) {
            actionFavorite.visibility = View.GONE
            actionPlay.visibility = View.GONE
            actionReminder.visibility = View.GONE
            return
        }
        // A future programme shows the reminder button but not play; a started one shows play but
        // not reminder; favourite is always shown when buttons are enabled.
        val isNotCurrent = epg.start > currentTimestamp
        actionReminder.visibility = if (isNotCurrent) View.VISIBLE else View.GONE
        val reminderImageRes = if (epg.isHasReminder) R.drawable.reminder_on else R.drawable.reminder_off
        actionReminder.setImageResource(reminderImageRes)
        actionFavorite.visibility = View.VISIBLE
        val favoriteImageRes = if (epg.isFavorite()) R.drawable.remove_from_favorites else R.drawable.add_to_favorites
        actionFavorite.setImageResource(favoriteImageRes)
        actionPlay.visibility = if (isNotCurrent) View.GONE else View.VISIBLE
    }

    /**
     * Static entries replace the thumbnail with a background image and label, and hide the bottom
     * bar by passing true.
     */
    private fun handleStaticItem(staticEpgObject: StaticEpgObject) {
        cardThumbnailImage.visibility = View.GONE
        channelNumberBackground.visibility = View.GONE
        reminderIcon.visibility = View.GONE
        labelTextView.visibility = View.VISIBLE
        staticCardImage.setImageResource(staticEpgObject.backgroundResId)
        staticCardImage.visibility = View.VISIBLE
        labelTextView.setText(staticEpgObject.title)
        updateBottomBarViewsVisibility(true)
    }

    /**
     * The animation only runs if the view's background is an AnimationDrawable; the view is
     * returned so the caller can work with it further.
     */
    fun startPlayChannelAnimation(): ImageView {
        val animation = channelPlayAnimation.background as? AnimationDrawable
        animation?.start()
        channelPlayAnimation.visibility = View.VISIBLE
        return channelPlayAnimation
    }

    private fun stopPlayChannelAnimation(): ImageView {
        val animation = channelPlayAnimation.background as? AnimationDrawable
        animation?.stop()
        channelPlayAnimation.visibility = View.GONE
        return channelPlayAnimation
    }

    private fun updateCardBottomInformation(channelItem: ChannelItem, isLive: Boolean, item: EPG) {
        val isAdultLocked = channelItem.isAdult && (!showAdultInfoIfUnlocked || channelItem.isLocked == true)
        // The bottom bar is hidden for a locked adult channel or a live radio channel; in every
        // other case it is shown and filled.
        val shouldHideBottomBar = isAdultLocked || (channelItem.isRadio() && isLive)

        updateBottomBarViewsVisibility(shouldHideBottomBar)
        if (!shouldHideBottomBar) {
            if (showLogo) {
                ThumbnailLoadingHelper.loadCenterLogo(channelLogo, channelItem.images)
            } else {
                // With showLogo off, these two views are hidden right after the bar made them
                // visible, so the order of these calls matters.
                logoSeparator.visibility = View.GONE
                channelLogo.visibility = View.GONE
            }
            hdIcon.showOrHide(showQuality && channelItem.isHD())
            icIsLive.showOrHide(isLive || item.isCurrent())
            epgTitle.text = item.title
            duration.text = getEpgDuration(item)
            setRatingText(item)
        }
    }

    private fun updateBottomBarViewsVisibility(shouldHideBottomViews: Boolean) {
        val bottomBarViews = arrayOf(
            bottomBackgroundView,
            channelLogo,
            logoSeparator,
            epgTitle,
            duration,
            icIsLive,
            hdIcon,
            rating,
            ratingStarImage
        )
        bottomBarViews.forEach { itemView ->
            itemView.showOrHide(shouldHideBottomViews.not())
        }
    }

    private fun updateAccessIcons(channelItem: ChannelItem) {
        // An access value of 0 marks a paid channel; the paid icon takes precedence over the lock
        // icon, and 0 is passed when neither case applies.
        paidAccessOverlay.showOrHide(channelItem.access != null && channelItem.access == 0)
        val iconResId = when {
            channelItem.access != null && channelItem.access == 0 -> {
                R.drawable.ic_bbox_paid_channel
            }
            channelItem.isLocked == true -> {
                R.drawable.ic_bbox_lock_channel
            }
            else -> {
                0
            }
        }
        noAccessIcon.setImageResOrHide(iconResId)
    }

    private fun getEpgThumb(item: EPG, isLive: Boolean): String {
        val thumb = if (isLive) {
            // A live thumbnail is keyed on the current server time, while a past programme's
            // thumbnail is keyed on its own start time.
            ChannelController.getThumbForLive(item.chan_id, ServerTimeHelper.getCurrentTimeInSecconds())
        } else {
            ChannelController.getThumbForVod(item.chan_id, item.start)
        }

        return thumb
    }

    private fun getEpgDuration(item: EPG): String {
        // Start and stop are seconds, so they are multiplied by 1000 to get milliseconds and
        // joined into a range such as "HH:mm - HH:mm".
        return TimeUtil.formatDateHHmm(item.start * 1000) + " - " + TimeUtil.formatDateHHmm(
            item.stop * 1000
        )
    }


    private fun setRatingText(channelItem: EPG) {
        val ratingText = if (showRating) {
            // The text is the overall rating followed by a resource suffix. It is null when rating
            // is off or the rating or its overall value is missing, and in that case the star is
            // hidden too.
            channelItem.rating?.overall?.let { rating ->
                "$rating${root.context.getString(R.string.epg_card_rating)}"
            }
        } else {
            null
        }
        rating.setTextOrHide(ratingText)
        ratingStarImage.showOrHide(ratingText != null)
    }

    private fun updateChannelWallLogo(item: Any?, epgItem: ChannelItem, now: Long) {
        // Because && binds tighter than ||, this reads (EPG that has started) or (any
        // ChannelItem), combined with being a radio channel that has a thumbnail URL.
        val shouldShowLogo = epgItem.isRadio() && epgItem.thumbnailUrl.isNullOrEmpty().not() &&
                (item is EPG && item.start <= now || item is ChannelItem)
        if (shouldShowLogo) {
            ThumbnailLoadingHelper.loadCenterLogo(channelWallLogo, epgItem.images)
            channelWallLogo.visibility = View.VISIBLE
        } else {
            channelWallLogo.visibility = View.GONE
        }
    }

    fun setImageDrawable(thumblrUrl: String?, thumbnailUrl: String?, isLive: Boolean) {
        // The channel thumbnail URL wins over the EPG thumb; if both are null, an empty string is
        // passed to the loader.
        val url: String? = thumbnailUrl ?: thumblrUrl
        val options = RequestOptions()
            .skipMemoryCache(isLive.not())
            .priority(Priority.LOW)
            .placeholder(R.drawable.bbox_thumbnail_placeholder)
            .error(R.drawable.no_info_thumbnail)
        ThumbnailLoadingHelper.loadThumbnail(cardThumbnailImage, url ?: "", 0, options)
    }

    /**
     * Clears image drawables and texts and stops the animation so a recycled card starts blank;
     * visibility flags are left for the next setItemProperties call to set.
     */
    fun unbind() {
        staticCardImage.setImageDrawable(null)
        cardThumbnailImage.setImageDrawable(null)
        channelWallLogo.setImageDrawable(null)
        channelNumberTv.text = null
        channelLogo.setImageDrawable(null)
        epgTitle.text = null
        duration.text = null
        rating.text = null
        noAccessIcon.setImageDrawable(null)
        stopPlayChannelAnimation()
    }
}
