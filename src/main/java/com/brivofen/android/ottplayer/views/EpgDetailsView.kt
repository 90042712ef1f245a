/*
 * Shows the details of one programme guide entry, either a channel slot (EPG) or a video-on-demand
 * item (EPGVOD): title, thumbnail or cover, HD and live badges, rating, a genre/year/country line,
 * actors, directors, description and a progress bar. setEpg is the entry point. It stops the
 * progress ticker, then either clears everything or picks an overload by the entry's runtime type
 * and by whether the details are already on screen. When they are on screen, the gap between
 * successive calls decides between dimming at once with a delayed refresh through updateHandler,
 * or fading out and refreshing at the end of the fade; previousEventTime and shouldCancelUpdate
 * carry this state between calls. An attached player's first rendered frame cross-fades the
 * thumbnail into the video and starts a once-per-second progress ticker driven by the playback
 * position.
 */
package com.brivofen.android.ottplayer.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoListener
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.backend.rest.model.Person
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.utils.TimeUtil
import com.brivofen.android.ottplayer.utils.getDate
import com.brivofen.android.ottplayer.utils.isHD
import com.brivofen.android.ottplayer.utils.loadImage
import com.brivofen.android.ottplayer.utils.setTextOrHide

/**
 * Compound view that inflates its layout into itself at construction, so every findViewById below
 * resolves against that inflated layout.
 */
class EpgDetailsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TEXT_ANIMATION_DURATION_FADE_OUT = 300L
        const val TEXT_ANIMATION_DURATION_FADE_IN = 500L
        const val IMAGE_ANIMATION_DURATION_FADE_IN = 900L
        /**
         * Threshold in milliseconds between two fading calls: a gap below it takes the
         * dim-then-delayed-refresh path, and a longer gap takes the fade-out path.
         */
        const val FAST_SCROLL_SPEED = 600
        /**
         * Dim level, not literally half, applied to the info text and thumbnail while an update is
         * pending.
         */
        const val ALPHA_HALF_TRANSPARENT = 0.2f
        const val ALPHA_VISIBLE = 1.0f
    }

    /**
     * Wall-clock time of the previous fading update. Starting at 0 makes the first gap huge, so
     * the first fading call always takes the fade-out path.
     */
    private var previousEventTime = 0L
    /**
     * Raised on every fading call and lowered only on the fast path just before its delayed
     * refresh is posted. The posted refresh checks it and returns early if it is raised.
     */
    private var shouldCancelUpdate = false
    /**
     * Holds only the delayed refreshes from the fast path; both
     * updateHandler.removeCallbacksAndMessages(null) calls drop every pending one.
     */
    private val updateHandler = Handler(Looper.getMainLooper())

    /**
     * Setting a player moves the video listener from the old player to the new one and binds the
     * new player to the PlayerView. Setting null just detaches the listener and unbinds the view.
     */
    var player: SimpleExoPlayer? = null
    set(exoPlayer) {
        field?.videoComponent?.removeVideoListener(playerVideoListener)
        field = exoPlayer
        field?.videoComponent?.addVideoListener(playerVideoListener)
        findViewById<PlayerView>(R.id.details_video).player = field
    }

    /**
     * Waits for the first decoded frame before showing video, so the thumbnail stays visible until
     * there is real content to replace it.
     */
    private val playerVideoListener = object : VideoListener {

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) = Unit

        override fun onRenderedFirstFrame() {

            // The video is held almost hidden at 0.1 so it only appears after the thumbnail has
            // faded out below.
            findViewById<PlayerView>(R.id.details_video).alpha = 0.1f
            // Starts the ticker right away; each run reschedules itself until setEpg removes it.
            playerProgressRunnable.run()
            // The thumbnail fades to 0.1 over 900 ms. Only when that ends is its image cleared and
            // the video brought to full opacity over 500 ms, so the two never flash at full
            // strength together.
            findViewById<ImageView>(R.id.details_tumb).animate().alpha(0.1f).setDuration(IMAGE_ANIMATION_DURATION_FADE_IN).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {

                    Glide.with(findViewById<ImageView>(R.id.details_tumb)).clear(findViewById<ImageView>(R.id.details_tumb))
                    findViewById<PlayerView>(R.id.details_video).animate().alpha(1.0f).setDuration(TEXT_ANIMATION_DURATION_FADE_IN).setListener(null)
                }
            })
        }
    }

    /**
     * Ticker that keeps the progress bar in step with playback. Its epg field is replaced by every
     * setEpg call.
     */
    private val playerProgressRunnable = object : Runnable {

        var epg: EPG? = null

        override fun run() {
            // Stops without rescheduling when either the entry or the player is null, so the
            // ticker dies on its own in those cases.
            val epg = this.epg ?: return
            val player = this@EpgDetailsView.player ?: return
            // Uses player.currentPosition in ms converted to seconds, divided by the programme length in
            // seconds, so a 1800000 ms position over a 3600 s slot gives 0.5. Runs on every tick
            // while the epg and player are both set.
            val progress = (player.currentPosition.toFloat() / 1000) / (epg.stop - epg.start).toFloat()
            findViewById<ProgressBar>(R.id.details_progress).progress = (progress * findViewById<ProgressBar>(R.id.details_progress).max).toInt()
            // Reposts itself on this view's own queue, not on updateHandler. That is why setEpg
            // cancels it with removeCallbacks and cancelAnimation does not touch it.
            postDelayed(this, 1000)
        }
    }

    init {
        setupView()
    }

    private fun setupView() {
        LayoutInflater.from(context).inflate(R.layout.view_epg_details, this, true)
        // A maximum of Int.MAX_VALUE lets the progress fractions below map onto the bar with very
        // fine steps. For example, a fraction of 0.25 becomes about 536870911.
        findViewById<ProgressBar>(R.id.details_progress).max = Int.MAX_VALUE
    }

    /**
     * Always cancels the running ticker first and stores the new entry in it, even null, so a
     * later first frame ticks against the right entry.
     */
    fun setEpg(epg: EPG?, activity: FragmentActivity) {
        removeCallbacks(playerProgressRunnable)
        playerProgressRunnable.epg = epg
        // Null means nothing is selected: pending fades and delayed refreshes are dropped, then
        // every field is emptied and the container hidden.
        if (epg == null) {
            cancelAnimation()
            clearLastDetails()
        } else if (epg is EPGVOD) {
            updateDetailsView(epg, activity, findViewById<ConstraintLayout>(R.id.details_container).visibility == View.VISIBLE)
        } else {
            updateDetailsView(epg, activity, findViewById<ConstraintLayout>(R.id.details_container).visibility == View.VISIBLE)
        }
    }

    /**
     * Strips the view down for the channels menu: no channel logo, media area or gradient,
     * transparent backgrounds, and the live icon pulled flush to the start edge.
     */
    fun initForChannelsMenu() {
        findViewById<ImageView>(R.id.channel_logo).visibility = View.GONE
        findViewById<FrameLayout>(R.id.details_media).visibility = View.GONE
        findViewById<ImageView>(R.id.details_tumb_gradient).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.details_container).background = null
        findViewById<ConstraintLayout>(R.id.details_info_container).background = null
        (findViewById<ImageView>(R.id.details_live_icon).layoutParams as? ConstraintLayout.LayoutParams)?.marginStart = 0
    }

    /**
     * Listeners are removed before cancel because cancelling still fires onAnimationEnd, which
     * would otherwise run a refresh for an entry that is no longer selected.
     */
    private fun cancelAnimation() {

        findViewById<ConstraintLayout>(R.id.details_info_container).animate().setListener(null).cancel()
        findViewById<ImageView>(R.id.details_tumb).animate().setListener(null).cancel()
        findViewById<FrameLayout>(R.id.static_tumb_container).animate().cancel()
        // Restores full opacity, since a cancelled fade may have left these views dimmed.
        findViewById<ConstraintLayout>(R.id.details_info_container).alpha = ALPHA_VISIBLE
        findViewById<ImageView>(R.id.details_tumb).alpha = ALPHA_VISIBLE
        findViewById<FrameLayout>(R.id.static_tumb_container).alpha = ALPHA_VISIBLE

        updateHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Glide requests are cleared rather than only hidden, so a slow load for the old entry cannot
     * land on the image views after they are emptied.
     */
    private fun clearLastDetails() {

        findViewById<AppCompatTextView>(R.id.details_title).text = ""
        Glide.with(findViewById<ImageView>(R.id.channel_logo)).clear(findViewById<ImageView>(R.id.channel_logo))
        Glide.with(findViewById<ImageView>(R.id.details_tumb)).clear(findViewById<ImageView>(R.id.details_tumb))
        Glide.with(findViewById<ImageView>(R.id.static_details_tumb)).clear(findViewById<ImageView>(R.id.static_details_tumb))
        Glide.with(findViewById<ImageView>(R.id.iv_inner_channel_logo)).clear(findViewById<ImageView>(R.id.iv_inner_channel_logo))

        findViewById<ImageView>(R.id.details_hd_icon).visibility = View.GONE
        findViewById<ImageView>(R.id.details_live_icon).visibility = View.GONE

        findViewById<AppCompatTextView>(R.id.details_description).text = ""
        findViewById<AppCompatTextView>(R.id.details_movie_related).text = ""
        findViewById<AppCompatTextView>(R.id.details_movie_related_actors).text = ""
        findViewById<AppCompatTextView>(R.id.details_movie_related_directors).text = ""

        findViewById<ConstraintLayout>(R.id.details_container).visibility = View.GONE
        findViewById<RatingView>(R.id.details_rating_view).visibility = View.GONE

        findViewById<AppCompatTextView>(R.id.details_epg_start).text = ""
        findViewById<AppCompatTextView>(R.id.details_epg_end).text = ""
        findViewById<ProgressBar>(R.id.details_progress).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.details_date).text = ""
    }

    /**
     * Non-fading refresh for a channel slot. It returns without touching anything when the channel
     * id is unknown, which leaves the previous details on screen.
     */
    private fun updateDetailsView(epg: EPG, activity: FragmentActivity) {
        val channelItem = ChannelController.getChannelItemByID(epg.chan_id) ?: return
        findViewById<AppCompatTextView>(R.id.details_title).text = epg.title
        ThumbnailLoadingHelper.loadLeftLogo(findViewById<ImageView>(R.id.channel_logo), channelItem.images)
        // An entry counts as live when its start time equals the channel's current entry start. If
        // the channel has no current entry, the comparison is against null and the result is
        // false.
        val isLiveEpg = channelItem.currentEpg?.start == epg.start
        // A channel cover takes precedence: it shows in the static container with the centred
        // logo, and the per-programme thumbnail is hidden.
        if (channelItem.getCoverUrl() != null) {
            findViewById<ImageView>(R.id.static_details_tumb).loadImage(activity, R.drawable.no_info_cover, channelItem.getCoverUrl())
            ThumbnailLoadingHelper.loadCenterLogo(findViewById<ImageView>(R.id.iv_inner_channel_logo), channelItem.images)
            findViewById<FrameLayout>(R.id.static_tumb_container).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.details_tumb).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.static_tumb_container).visibility = View.GONE
            findViewById<ImageView>(R.id.details_tumb).visibility = View.VISIBLE
            if (isLiveEpg) {
                val liveArchiveImageUrl = ChannelController.getThumbForLive(epg.chan_id, epg.start)
                findViewById<ImageView>(R.id.details_tumb).loadImage(activity, R.drawable.no_info_cover, liveArchiveImageUrl)
            } else if (epg.stop * 1000 < ServerTimeHelper.getCurrentTime()) {
                val archiveItemImageUrl = ChannelController.getThumbForVod(epg.chan_id, epg.start)
                findViewById<ImageView>(R.id.details_tumb).loadImage(activity, R.drawable.no_info_cover, archiveItemImageUrl)
            } else {
                findViewById<ImageView>(R.id.details_tumb).loadImage(activity, R.drawable.no_info_cover, R.drawable.card_next_cover)
            }
        }
        findViewById<ImageView>(R.id.details_hd_icon).visibility = if (channelItem.isHD()) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.details_live_icon).visibility = if (isLiveEpg) View.VISIBLE else View.GONE
        updateDetailsRating(epg)
        // The title's line count is passed on because it decides how many description lines fit.
        updateDesc(findViewById<AppCompatTextView>(R.id.details_title).lineCount, epg)
        updateDetailsProgress(epg)
        // The container is shown last, after all its fields have been filled.
        findViewById<ConstraintLayout>(R.id.details_container).visibility = View.VISIBLE
    }

    @JvmName("updateDetailsViewEpgVod")
    private fun updateDetailsView(epg: EPGVOD, activity: FragmentActivity) {

        findViewById<AppCompatTextView>(R.id.details_title).text = epg.title
        val url = epg.cover ?: epg.wallpaper
        findViewById<ImageView>(R.id.details_tumb).loadImage(activity, R.drawable.no_info_cover, url)
        findViewById<ImageView>(R.id.details_hd_icon).visibility = View.GONE
        findViewById<ImageView>(R.id.details_live_icon).visibility = View.GONE
        updateDetailsRating(epg)
        updateDesc(findViewById<AppCompatTextView>(R.id.details_title).lineCount, epg)
        findViewById<ProgressBar>(R.id.details_progress).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.details_container).visibility = View.VISIBLE
    }

    @JvmName("updateDetailsViewEpg2")
    private fun updateDetailsView(epg: EPG, activity: FragmentActivity, fade: Boolean) {
        if (!fade) {
            updateDetailsView(epg, activity)
            return
        }
        findViewById<ConstraintLayout>(R.id.details_container).visibility = View.VISIBLE
        // Drops any refresh still waiting from an earlier fast call, so only the latest entry is
        // ever applied.
        updateHandler.removeCallbacksAndMessages(null)

        shouldCancelUpdate = true
        val currentEventTime = System.currentTimeMillis()
        val timeDifference = currentEventTime - previousEventTime
        previousEventTime = currentEventTime
        // While scrolling fast, dim the details and update them only once scrolling settles
        if (timeDifference < FAST_SCROLL_SPEED) {
            shouldCancelUpdate = false
            // Current fades are cancelled with their listeners removed, so an earlier fade-out
            // cannot still trigger a refresh for an older entry.
            findViewById<ConstraintLayout>(R.id.details_info_container).animate().setListener(null).cancel()
            findViewById<ImageView>(R.id.details_tumb).animate().setListener(null).cancel()
            findViewById<ConstraintLayout>(R.id.details_info_container).alpha = ALPHA_HALF_TRANSPARENT
            findViewById<ImageView>(R.id.details_tumb).alpha = ALPHA_HALF_TRANSPARENT
            updateHandler.postDelayed({

                if (shouldCancelUpdate) return@postDelayed
                updateDetailsView(epg, activity)
                findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_VISIBLE).setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_VISIBLE).setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
            }, 1000)
        } else {
            findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_HALF_TRANSPARENT)
                    .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
            findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_HALF_TRANSPARENT)
                    .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
                    .setListener(object : AnimatorListenerAdapter() {
                        // The refresh happens while the details are dimmed, then text fades back
                        // in over 500 ms and the thumbnail over 900 ms.
                        override fun onAnimationEnd(animation: Animator) {

                            updateDetailsView(epg, activity)
                            findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_VISIBLE)
                                    .setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                                    .setListener(null)
                            findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_VISIBLE)
                                    .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
                                    .setListener(null)
                        }
                    })
        }

    }

    @JvmName("updateDetailsViewEpgVod2")
    private fun updateDetailsView(epg: EPGVOD, activity: FragmentActivity, fade: Boolean) {
        if (!fade) {
            updateDetailsView(epg, activity)
            return
        }

        findViewById<ConstraintLayout>(R.id.details_container).visibility = View.VISIBLE
        updateHandler.removeCallbacksAndMessages(null)
        shouldCancelUpdate = true
        val currentEventTime = System.currentTimeMillis()
        val timeDifference = currentEventTime - previousEventTime
        previousEventTime = currentEventTime
        if (timeDifference < FAST_SCROLL_SPEED) {
            shouldCancelUpdate = false
            findViewById<ConstraintLayout>(R.id.details_info_container).animate().setListener(null).cancel()
            findViewById<ImageView>(R.id.details_tumb).animate().setListener(null).cancel()
            // The static container's animation is cancelled without clearing a listener, since
            // none is ever set on it.
            findViewById<FrameLayout>(R.id.static_tumb_container).animate().cancel()
            findViewById<ConstraintLayout>(R.id.details_info_container).alpha = ALPHA_HALF_TRANSPARENT
            findViewById<ImageView>(R.id.details_tumb).alpha = ALPHA_HALF_TRANSPARENT
            findViewById<FrameLayout>(R.id.static_tumb_container).alpha = ALPHA_HALF_TRANSPARENT
            updateHandler.postDelayed({
                if (shouldCancelUpdate) return@postDelayed
                updateDetailsView(epg, activity)
                findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_VISIBLE)
                        .setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_VISIBLE)
                        .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
                findViewById<FrameLayout>(R.id.static_tumb_container).animate().alpha(ALPHA_VISIBLE)
                        .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
            }, 1000)

        } else {
            findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_HALF_TRANSPARENT)
                    .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
            findViewById<FrameLayout>(R.id.static_tumb_container).animate()
                    .alpha(ALPHA_HALF_TRANSPARENT)
                    .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)

            findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_HALF_TRANSPARENT)
                    .setDuration(TEXT_ANIMATION_DURATION_FADE_OUT)
                    .setListener(object : AnimatorListenerAdapter() {
                        // Only the thumbnail animation carries the end listener, so the refresh
                        // happens once per fade, not once per animated view.
                        override fun onAnimationEnd(animation: Animator) {

                            updateDetailsView(epg, activity)
                            findViewById<ConstraintLayout>(R.id.details_info_container).animate().alpha(ALPHA_VISIBLE)
                                    .setDuration(TEXT_ANIMATION_DURATION_FADE_IN)
                                    .setListener(null)
                            findViewById<ImageView>(R.id.details_tumb).animate().alpha(ALPHA_VISIBLE)
                                    .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)
                                    .setListener(null)
                            findViewById<FrameLayout>(R.id.static_tumb_container).animate().alpha(ALPHA_VISIBLE)
                                    .setDuration(IMAGE_ANIMATION_DURATION_FADE_IN)

                        }
                    })
        }
    }

    /**
     * The date line is filled only for channel slots, so a video item leaves whatever date text
     * was there before.
     */
    private fun updateDesc(titleLineCount: Int, epg: EPG) {

        if (epg !is EPGVOD) findViewById<AppCompatTextView>(R.id.details_date).text = epg.getDate()

        val relatedInfo = getMoveRelatedInfo(epg)
        findViewById<AppCompatTextView>(R.id.details_movie_related).setTextOrHide(relatedInfo)

        val relatedInfoActors = getMoveRelatedInfoActors(epg.actors)
        findViewById<AppCompatTextView>(R.id.details_movie_related_actors).setTextOrHide(relatedInfoActors)
        // A null result from the helpers means the line was hidden. Whether actors and directors
        // are present decides the description's line budget below.
        val hasActors = relatedInfoActors != null

        val relatedInfoDirectors = getMoveRelatedInfoDirectors(epg.persons)
        findViewById<AppCompatTextView>(R.id.details_movie_related_directors).setTextOrHide(relatedInfoDirectors)
        val hasDirectors = relatedInfoDirectors != null

        // Cases: a one-line title, or no actors and no directors, gives 4 lines. A longer title
        // with both gives 2, and with exactly one of them gives 3.
        val maxLines = if (titleLineCount == 1 || (!hasActors && !hasDirectors)) {
            4
        } else {
            if (hasActors && hasDirectors) 2 else 3
        }
        findViewById<AppCompatTextView>(R.id.details_description).maxLines = maxLines

        // An empty short text falls back to the short summary. Line breaks are removed so the text
        // flows within the line limit.
        val description = epg.shortText?.takeIf { it.isNotEmpty() } ?: epg.shortSummary
        findViewById<AppCompatTextView>(R.id.details_description).setTextOrHide(description?.replace("\n", ""))
    }

    /**
     * Progress here comes from server time, unlike the ticker, which uses the playback position.
     * Example: 900 s elapsed of a 3600 s slot fills a quarter of the bar.
     */
    private fun updateDetailsProgress(epg: EPG) {

        findViewById<AppCompatTextView>(R.id.details_epg_start).text = TimeUtil.formatDateHHmm(epg.start * 1000)
        findViewById<AppCompatTextView>(R.id.details_epg_end).text = TimeUtil.formatDateHHmm(epg.stop * 1000)

        val startEpgProgress = ServerTimeHelper.getCurrentTimeInSecconds() - epg.start
        val endEpgProgress = epg.stop - epg.start

        findViewById<ProgressBar>(R.id.details_progress).visibility = View.VISIBLE

        findViewById<ProgressBar>(R.id.details_progress).progress = (startEpgProgress / endEpgProgress.toFloat() * findViewById<ProgressBar>(R.id.details_progress).max).toInt()

    }

    private fun updateDetailsRating(epg: EPG) {
        findViewById<RatingView>(R.id.details_rating_view).visibility = View.VISIBLE
        // A missing rating shows as 0. The overall value is halved before display, so 8.0 becomes
        // 4.0.
        findViewById<RatingView>(R.id.details_rating_view).setRating((epg.rating?.overall ?: 0.0) / 2)
    }

    /**
     * Keeps persons whose function is "director" in any letter case and joins their names after
     * the localised label. It returns null when the list is null or no director is found.
     */
    private fun getMoveRelatedInfoDirectors(persons: List<Person>?) = persons
            ?.filter { it.function.equals("director", true) }
            ?.takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = context.getString(R.string.details_director) + " ") { it.name }

    /**
     * Returns null for a null or empty list. Otherwise it joins the names after the localised
     * label using the default ", " separator.
     */
    private fun getMoveRelatedInfoActors(actors: List<String>?): String? {
        val actorsList = actors?.takeIf { it.isNotEmpty() } ?: return null
        return actorsList.joinToString(prefix = context.getString(R.string.details_actors) + " ")
    }

    private fun getMoveRelatedInfo(epg: EPG): String {
        val builder = StringBuilder()

        // Minor categories take precedence over categories. Only the first genre is shown, plus
        // the second when there are exactly two, so a list of three shows just its first entry.
        val genre = epg.minorCategories ?: epg.categories
        if (genre?.isNotEmpty() == true) {
            builder.append(genre[0])
            if (genre.size == 2) builder.append(", ").append(genre[1])
        }

        if (!epg.year.isNullOrEmpty()) {
            builder.append(", ").append(epg.year)
        }
        // At most two countries are shown, each added after ", ".
        if (!epg.country.isNullOrEmpty()) {
            builder.append(", ").append(epg.country[0])
            if (epg.country.size > 1) builder.append(", ").append(epg.country[1])
        }
        return builder.toString()
    }
}
