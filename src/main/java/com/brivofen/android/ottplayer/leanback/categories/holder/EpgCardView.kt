/*
 * Builds a focusable leanback card for one EPG entry: it inflates a layout, caches its child views
 * once, and update fills them from an EPG model. The update path first decides whether the entry
 * is current, upcoming or neither. It then sets the marquee title, a date and time line with a
 * label, the channel logo, rating, season text, reminder icon and an image colour filter. Most
 * helpers set visibility both ways on each call, so a reused card does not keep the previous
 * entry's rating or badges. clear drops only the loaded images, and the getters hand child views
 * to callers.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Rating
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.TimeUtil

open class EpgCardView(context: Context) : BaseCardView(context) {

    /**
     * Last model passed to update; it becomes null when update receives null.
     */
    var epgModel: EPG? = null

    private var mainImageView: ImageView? = null
    private var channelLogo: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var contentField: ViewGroup? = null
    private var rootView: ViewGroup? = null
    private var reminderView: View? = null

    private var searchIcon: ImageView? = null

    init {
        init()
    }

    /**
     * Every cached view field is assigned only here, so this must run before any other method. If
     * an id is missing from the inflated layout, findViewById gives null and the later ?. calls do
     * nothing.
     */
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.epg_card_layout, this, true)
        isFocusable = true
        mainImageView = findViewById(R.id.main_image)
        channelLogo = findViewById(com.bulsat.android.bbox.R.id.channel_logo)
        searchIcon = findViewById(R.id.search_icon)
        titleView = findViewById(R.id.title_text)
        contentView = findViewById(R.id.content_text)
        contentField = findViewById(R.id.info_field)
        rootView = findViewById(R.id.cardContainer)
        reminderView = findViewById(com.bulsat.android.bbox.R.id.reminderImageView)
    }

    fun setReminderViewVisibility(visibility: Int) {
        reminderView?.visibility = visibility
    }

    /**
     * Returns the card container from the layout instead of the top of the view hierarchy that
     * View.getRootView normally gives.
     */
    override fun getRootView(): ViewGroup? {
        return rootView
    }

    fun updateSearchIconVisibility(visible: Boolean) {
        searchIcon?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun update(model: EPG?, isWithLogos: Boolean) {
        this.epgModel = model
        // A null model is recorded, but every view keeps showing the previous entry's content.
        if (model == null) {
            return
        }
        updateMainImage(model)

        val epgType = getEpgType(model.start, model.isCurrent)

        titleView?.text = model.title
        titleView?.ellipsize = TextUtils.TruncateAt.MARQUEE
        titleView?.setSingleLine(true)
        titleView?.marqueeRepeatLimit = 5
        // The marquee scrolls only while the TextView is selected, so it copies this card's
        // selected state at the moment of update.
        titleView?.isSelected = isSelected

        updateTime(model.start, model.stop, epgType)

        updateChannelLogo(isWithLogos, ChannelController.getChannelItemByID(model.chan_id))
        updateRating(model.rating)
        updateSeasonText(model.numeration)

        val visibility = if (model.isHasReminder) View.VISIBLE else View.GONE
        reminderView?.visibility = visibility

        mainImageView?.colorFilter = EPGInfoUtil.getColorMatrixColorFilter(model)
    }

    /**
     * The season view always gets the text. The bottom gradient is shown only when that text is
     * non-empty.
     */
    private fun updateSeasonText(numeration: EpgNumeration?) {
        findViewById<TextView>(R.id.epg_card_season).text = EPGInfoUtil.getSeasonText(context, numeration, "")
        val visibility = if (findViewById<TextView>(R.id.epg_card_season).text.isEmpty()) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.epg_card_bottom_gradient).visibility = visibility
    }

    private fun updateRating(rating: Rating?) {
        val ratingValue = rating?.overall
        // All three views are hidden first, so a null, zero or negative rating leaves nothing from
        // an earlier entry. For example, overall 7 shows "7" with the star and the max label.
        findViewById<ImageView>(R.id.rating_star_icon).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.GONE
        findViewById<TextView>(R.id.epg_card_rating).visibility = View.GONE

        if (ratingValue != null && ratingValue > 0) {
            findViewById<TextView>(R.id.epg_card_rating).text = ratingValue.toString()

            findViewById<ImageView>(R.id.rating_star_icon).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating_max).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_card_rating).visibility = View.VISIBLE
        }
    }

    private fun updateChannelLogo(isWithLogo: Boolean?, channelItem: ChannelItem?) {
        // A null flag counts as showing logos. With no channel item the logo is made visible but
        // no image is loaded, so it keeps any drawable already set until clear runs.
        if (isWithLogo == null || isWithLogo) {
            channelLogo?.visibility = View.VISIBLE

            if (channelItem != null) {
                channelLogo?.let { ThumbnailLoadingHelper.loadLeftLogo(it, channelItem.images) }
            }

        } else {
            channelLogo?.visibility = View.GONE
        }
    }

    private fun updateTime(start: Long?, stop: Long?, epgType: EpgType) {
        // If either bound is null, the content line is not rewritten. Example: start 3600 becomes
        // 3600000 ms and is formatted as a short day/month date, and its HH:mm time is joined to
        // the HH:mm end through duration_format.
        if (start != null && stop != null) {
            // start/stop are in seconds
            val startOfCurrentEpg = start * 1000
            val startEpgDate = FormatterHelper.getDayMonthFormatShort(startOfCurrentEpg)
            val startEPGTime = TimeUtil.formatDateHHmm(startOfCurrentEpg)
            val endTime = TimeUtil.formatDateHHmm(stop * 1000)
            val timeInterval = String.format(context.getString(R.string.duration_format), startEPGTime, endTime)
            val epgLabel = getLabelForEpg(epgType)

            updateContentView(startEpgDate, timeInterval, epgLabel)
        }
    }

    private fun getLabelForEpg(epgType: EpgType): SpannableString {
        val live = SpannableString(" • ${context.getString(R.string.epg_card_live_label)}")
        // Red starts at index 3, after the leading space, bullet and space, so only the live label
        // text is coloured.
        live.setSpan(ForegroundColorSpan(Color.RED), 3, live.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        SpannableString(" • ${context.getString(R.string.epg_card_next_label)}").apply {
            this.setSpan(RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Current gets the red live label and Future the next label. Vod gets an empty string, so
        // nothing follows the time range.
        return when (epgType) {
            is Current -> {
                live
            }
            is Future -> {
                SpannableString(" • ${context.getString(R.string.epg_card_next_label)}").apply {
                    this.setSpan(RelativeSizeSpan(1f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            is Vod -> {
                SpannableString("")
            }
        }
    }

    private fun updateContentView(date: String, duration: String, label: SpannableString) {
        val spannableDate = SpannableString("$date • ")
        val spannableDuration = SpannableString(duration)
        spannableDate.setSpan(RelativeSizeSpan(1f), date.length, date.length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Text order is the date, " • ", the formatted time range, then the label with its own
        // leading " • ".
        contentView?.text = SpannableStringBuilder()
                .append(spannableDate)
                .append(spannableDuration)
                .append(label)
    }

    private fun updateMainImage(epg: EPG) {
        // Loading is skipped when the image view was not found. A failed load shows
        // no_info_thumbnail.
        val mainImageView = mainImageView ?: return
        EPGInfoUtil.loadThumbnail(context, epg, epg.thumbnail,
            mainImageView,
            RequestOptions().error(R.drawable.no_info_thumbnail))
    }

    /**
     * Only the two images are cleared; the text, visibility and epgModel stay as last set.
     */
    fun clear() {
        mainImageView?.setImageDrawable(null)
        channelLogo?.setImageDrawable(null)
    }

    /**
     * isCurrent takes precedence over the time check. A start later than the server time in
     * seconds means Future; a null start or any other case means Vod. For example, start 1000 with
     * server time 900 gives Future.
     */
    private fun getEpgType(start: Long?, isCurrent: Boolean): EpgType {
        return start?.let {
            when {
                isCurrent -> Current
                it > ServerTimeHelper.getCurrentTimeInSecconds() -> Future
                else -> Vod
            }
        } ?: Vod
    }

    /**
     * Toggles a separate background image rather than the view's selected state, so the title
     * marquee is not affected.
     */
    fun setSelectedBackground(selected: Boolean) {
        findViewById<ImageView>(R.id.selected_background_image).visibility = if (selected) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun getContentField(): ViewGroup? {
        return contentField
    }

    fun getTitleView(): TextView? {
        return titleView
    }

    fun getContentView(): TextView? {
        return contentView
    }
}
