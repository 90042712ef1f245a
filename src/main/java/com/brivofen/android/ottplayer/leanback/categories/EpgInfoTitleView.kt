/*
 * Shows programme guide details (titles, year, categories, duration, quality, age rating, score,
 * cast, director and description) over a cover image, and cross-fades when the shown EPG changes.
 * setEPG is the entry point. The first call shows data at once. A later call either fades the text
 * holder and background out, swaps the content through updateNewInfo and fades them back in, or,
 * when calls arrive less than 600 ms apart, dims both at once and applies only the last EPG after
 * 1000 ms on a main-thread Handler. updateNewInfo picks between full details and a locked or paid
 * placeholder, using the channel found through ChannelController. onLayout then fits the
 * description's line limit to how the title wrapped.
 */
package com.brivofen.android.ottplayer.leanback.categories

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.isAvailable

class EpgInfoTitleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * False until the first setEPG call, which shows data without any animation.
     */
    private var hasData = false

    /**
     * Inflating here, in the constructor, lets every findViewById below resolve to the inflated
     * children. Kotlin runs this block before the properties declared after it are initialised, so
     * init() must not use them.
     */
    init {
        init()
    }

    /**
     * Guard read by the delayed runnable. Each setEPG call sets it to true, and only the
     * quick-succession branch clears it.
     */
    private var shouldCancelUpdate = false
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * Time of the previous setEPG call in milliseconds. It starts at 0, so the first computed
     * delta is very large.
     */
    private var previousEventTime: Long = 0

    fun setEPG(epg: EPG?) {
        if (!context.isAvailable()) return
        // Drops any pending delayed update, so only the newest EPG can be applied later.
        updateHandler.removeCallbacksAndMessages(null)
        shouldCancelUpdate = true

        // Example: calls at 1000 and 1400 ms give a delta of 400, which is under 600, so the
        // debounce branch runs. Calls at 1000 and 1700 ms give 700, so the animated branch runs.
        val time = System.currentTimeMillis()
        val deltaTime = time - previousEventTime
        previousEventTime = time
        if (!hasData) {
            findViewById<View>(R.id.epg_info_text_holder).visibility = View.VISIBLE
            updateNewInfo(epg)
            hasData = true
            return
        }

        // calls in quick succession: dim the views and apply the update after a delay
        if (deltaTime < TEXT_ANIMATION_DURATION_FADE_OUT + 300) {
            shouldCancelUpdate = false
            // The listener is cleared before cancel so that the ending fade-out cannot call
            // updateNewInfo with the older EPG it captured.
            findViewById<View>(R.id.epg_info_text_holder).animate().setListener(null).cancel()
            findViewById<View>(R.id.epg_info_background_view).animate().setListener(null).cancel()
            findViewById<View>(R.id.epg_info_text_holder).alpha = ALPHA_HALF_TRANSPARENT
            findViewById<View>(R.id.epg_info_background_view).alpha = ALPHA_HALF_TRANSPARENT
            // Rapid calls keep re-posting this runnable. For example, with calls every 200 ms,
            // only the final EPG is applied, 1000 ms after the last call.
            updateHandler.postDelayed({
                if (!shouldCancelUpdate) {
                    updateNewInfo(epg)
                    findViewById<View>(R.id.epg_info_text_holder).animate().alpha(ALPHA_VISIBLE)
                        .setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                    findViewById<View>(R.id.epg_info_background_view).animate().alpha(ALPHA_VISIBLE)
                        .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
                }
            }, 1000)
            return
        }

        // Text fades to 0.2 alpha over 300 ms, the content is swapped when that fade ends, and
        // then it fades to full alpha over 500 ms. The listener is set to null on the fade-in
        // because ViewPropertyAnimator keeps it for later animations, which would otherwise swap
        // the content again.
        findViewById<View>(R.id.epg_info_text_holder).animate()
            .alpha(ALPHA_HALF_TRANSPARENT)
            .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    updateNewInfo(epg)
                    findViewById<View>(R.id.epg_info_text_holder).animate()
                        .alpha(ALPHA_VISIBLE)
                        .setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                        .setListener(null)
                }
            })

        // The background follows the same fade-out but restores over 900 ms. It never calls
        // updateNewInfo, because the new cover is loaded by the text holder's listener.
        findViewById<View>(R.id.epg_info_background_view).animate()
            .alpha(ALPHA_HALF_TRANSPARENT)
            .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    findViewById<View>(R.id.epg_info_background_view).animate()
                        .alpha(ALPHA_VISIBLE)
                        .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
                        .setListener(null)
                }
            })
    }

    /**
     * The channel is looked up by the EPG's chan_id. When no channel is found, isLocked is false
     * and access is 0, so the paid placeholder branch is taken.
     */
    private fun updateNewInfo(epg: EPG?) {
        val movie = ChannelController.getChannelItemByID(epg?.chan_id)
        val isLocked = movie?.isLocked ?: false
        val channelAccess = movie?.access ?: 0

        // Details appear only for an unlocked channel with nonzero access. For example, access 0
        // on an unlocked channel shows the paid message.
        if (!isLocked && channelAccess != 0) {
            epg?.let {
                findViewById<ImageView>(R.id.epg_info_background_view)?.colorFilter =
                    EPGInfoUtil.getColorMatrixColorFilter(it)
                EPGInfoUtil.loadCover(
                    context,
                    it,
                    it.cover,
                    findViewById<ImageView>(R.id.epg_info_background_view)
                )
            }

            // The original title line combines season and episode text with the original title, as
            // built by getOriginalTitleText.
            EPGInfoUtil.setTextOrMakeInvisible(getOriginalTitleText(epg), findViewById(R.id.epg_original_title_text))
            EPGInfoUtil.setTextOrMakeInvisible(epg?.title, findViewById(R.id.epg_title_text))
            EPGInfoUtil.setTextOrHide(epg?.year, findViewById(R.id.year))

            // At most three categories are shown. Missing slots are hidden, and any extra
            // categories are ignored.
            EPGInfoUtil.setTextOrHide(epg?.categories?.getOrNull(0), findViewById(R.id.category1))
            EPGInfoUtil.setTextOrHide(epg?.categories?.getOrNull(1), findViewById(R.id.category2))
            EPGInfoUtil.setTextOrHide(epg?.categories?.getOrNull(2), findViewById(R.id.category3))

            EPGInfoUtil.setTextOrHide(EPGInfoUtil.getDuration(context, epg), findViewById(R.id.duration))

            EPGInfoUtil.setTextOrHide(if (EPGInfoUtil.isHD(epg)) resources.getString(R.string.epg_info_title_view_hd) else null,
                findViewById(R.id.quality))

            EPGInfoUtil.setTextOrHide(EPGInfoUtil.getAgeRating(epg), findViewById(R.id.age_rating))

            handleRatings(epg)

            // Each label is shown only when its value is non-empty, so a missing cast or director
            // leaves neither the label nor the value visible.
            val cast = EPGInfoUtil.getCast(epg)
            findViewById<TextView>(R.id.label_cast).visibility =
                if (cast.isNullOrEmpty()) View.GONE else View.VISIBLE
            EPGInfoUtil.setTextOrHide(cast, findViewById(R.id.cast))

            val director = EPGInfoUtil.getDirector(epg)
            findViewById<TextView>(R.id.label_director).visibility =
                if (director.isNullOrEmpty()) View.GONE else View.VISIBLE
            EPGInfoUtil.setTextOrHide(director, findViewById(R.id.director))

            // The description was hidden by the placeholder branch, so it is made visible again
            // here. It falls back from shortSummary to shortText to an empty string.
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).text =
                epg?.shortSummary ?: epg?.shortText ?: ""
        } else {
            // The placeholder hides every detail row but keeps the title visible for the locked or
            // paid message.
            findViewById<TextView>(R.id.year).visibility = View.GONE
            findViewById<TextView>(R.id.category1).visibility = View.GONE
            findViewById<TextView>(R.id.category2).visibility = View.GONE
            findViewById<TextView>(R.id.category3).visibility = View.GONE
            findViewById<TextView>(R.id.duration).visibility = View.GONE
            findViewById<TextView>(R.id.quality).visibility = View.GONE
            findViewById<TextView>(R.id.age_rating).visibility = View.GONE
            findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.GONE
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).visibility = View.GONE

            findViewById<TextView>(R.id.label_director).visibility = View.GONE
            findViewById<TextView>(R.id.label_cast).visibility = View.GONE

            findViewById<TextView>(R.id.director).visibility = View.GONE
            findViewById<TextView>(R.id.cast).visibility = View.GONE

            // The original title line is left visible with no text.
            findViewById<TextView>(R.id.epg_original_title_text).text = null
            findViewById<TextView>(R.id.epg_original_title_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_title_text).visibility = View.VISIBLE

            // The colour filter becomes null when epg is null.
            findViewById<ImageView>(R.id.epg_info_background_view)?.colorFilter =
                epg?.let { EPGInfoUtil.getColorMatrixColorFilter(it) }

            // Locked takes precedence, so a locked channel shows the locked message even if its
            // access is nonzero.
            if (isLocked) {
                findViewById<TextView>(R.id.epg_title_text)
                    .text = resources.getString(R.string.locked_channel)
                findViewById<ImageView>(R.id.epg_info_background_view)
                    .setImageDrawable(
                        context.getDrawable(
                            com.brivofen.android.ottplayer.R.drawable.locked_channel_cover
                        )
                    )
            } else {
                findViewById<TextView>(R.id.epg_title_text)
                    .text = resources.getString(R.string.paid_channel)
                findViewById<ImageView>(R.id.epg_info_background_view)
                    .setImageDrawable(
                        context.getDrawable(
                            com.brivofen.android.ottplayer.R.drawable.paid_channel_cover
                        )
                    )
            }
        }


    }

    /**
     * The score is hidden when it is null or exactly 0.0. Otherwise it is shown as
     * Double.toString, so 7.5 appears as "7.5".
     */
    private fun handleRatings(epg: EPG?) {
        if (epg?.rating?.overall == null || epg.rating?.overall == 0.0) {
            findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.GONE
            findViewById<TextView>(R.id.epg_info_rating).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.epg_info_rating_star).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_info_rating_max).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_info_rating).visibility = View.VISIBLE
            findViewById<TextView>(R.id.epg_info_rating).text = epg.rating?.overall.toString()
        }
    }

    /**
     * Inflates the layout with this view as the parent, so its children become children of this
     * FrameLayout.
     */
    fun init() {
        inflate(context, R.layout.epg_title_info_view, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes a pending delayed update so it does not run against a detached view.
        updateHandler.removeCallbacksAndMessages(null)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // When the title wraps onto more than one line, the description is limited to 2 lines,
        // otherwise to 3. The value is compared first so maxLines is assigned only when it
        // changes, not on every layout pass.
        val MAX_TEXT_LINES = if (findViewById<TextView>(R.id.epg_title_text).lineCount > 1) 2 else 3
        if (findViewById<TextView>(R.id.epgInfoDescriptionTextView).maxLines != MAX_TEXT_LINES)
            findViewById<TextView>(R.id.epgInfoDescriptionTextView).maxLines = MAX_TEXT_LINES
    }

    /**
     * Returns null when there is no EPG or its original title is empty. Season "2" and episode "5"
     * produce the formatted season and episode text joined by a space, then combined with the
     * original title. Numbers that are non-numeric or not positive are dropped. If numeration is
     * absent or yields no text, the original title is returned alone.
     */
    private fun getOriginalTitleText(epg: EPG?): String? {
        if (epg == null) return null
        var seasonNumber: Int
        var episodeNumber: Int

        val originalTitle = epg.originalTitle
        val sinopsisForOriginalTitle: String? = epg.numeration?.let {
            seasonNumber = 0
            episodeNumber = 0

            var seasonText = ""
            var episodeText = ""

            it.seasonNumber?.let {
                seasonNumber = it.toIntOrNull() ?: 0
            }
            it.episodeNumber?.let {
                episodeNumber = it.toIntOrNull() ?: 0
            }

            val separator = if (seasonNumber > 0 && episodeNumber > 0) " " else ""

            if (seasonNumber > 0)
                seasonText = resources.getString(R.string.epg_info_title_view_season_format, seasonNumber)
            if (episodeNumber > 0)
                episodeText = resources.getString(R.string.epg_info_title_view_episode_format, episodeNumber)

            "$seasonText$separator$episodeText"
        }

        return if (originalTitle.isNullOrEmpty())
            null
        else
            if (sinopsisForOriginalTitle.isNullOrEmpty())
                originalTitle
            else
                resources.getString(R.string.epg_info_title_view_original_title_format, sinopsisForOriginalTitle, originalTitle)
    }
}

/**
 * Besides timing the fade-out, this value plus 300 sets the 600 ms window that selects the
 * debounce branch in setEPG.
 */
private const val TEXT_ANIMATION_DURATION_FADE_OUT = 300L
private const val TEXT_ANIMATION_DURATION_FADE_IN = 500L
private const val IMAGE_ANIMATION_DURATION_FADE_IN = 900L
private const val ALPHA_VISIBLE = 1f
/**
 * Fading to 0.2 dims the content without hiding it.
 */
private const val ALPHA_HALF_TRANSPARENT = 0.2f
