/*
 * Shows one carousel banner: an image loaded with Glide and, when the banner has a video URL, an
 * ExoPlayer bound to the layout's PlayerView that plays a progressive HTTP stream. loadBannerView
 * must run first, because it creates the player and media source that the other methods use.
 * onSelected schedules autoStartVideo after a delay when the pager has focus. That runnable
 * prepares the player, plays and fades the video container in. onUnselected and the end of
 * playback stop the video and fade it out, while a player error or detaching from the window
 * releases the player for good.
 */
package com.brivofen.android.ottplayer.carouselslider

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.brivofen.android.ottplayer.R

/**
 * Fade length in milliseconds, used for both fading the video container in (alpha 1) and out
 * (alpha 0).
 */
private const val DURATION_FADE_PLAYER_TRANSITION = 600L
/**
 * Milliseconds between a focused selection and autoStartVideo running; for example, selected at
 * t=0, playback begins near t=3000 unless onUnselected cancels it first.
 */
private const val VIDEO_AUTO_PLAY_DELAY = 3000L
/**
 * Passed to Util.getUserAgent to build the User-Agent header sent with every video HTTP request.
 */
private const val USER_AGENT_APPLICATION_NAME = "Bulsatcom.Launcher"

class CarouselItemView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : ConstraintLayout(context, attributeSet) {
    private var isPresented: Boolean = false

    private var videoContainer: ViewGroup? = null
    private var guidelineStart: Guideline? = null
    private var selectListener: (() -> Boolean)? = null

    /**
     * Stays null for image-only banners and after releasePlayer, so every caller reaches it
     * through safe calls.
     */
    private var player: ExoPlayer? = null
    private var videoSource: MediaSource? = null

    init {
        inflate(context, R.layout.item_carousel_launcher, this)
    }

    fun loadBannerView(data: CarouselItem.CarouselBanner) {
        // The image is loaded on every call, whether or not the banner also has a video.
        findViewById<ImageView>(com.bulsat.android.bbox.R.id.carousel_item_image)?.let {
            loadImageFromUrl(it, data.imageUrl)
        }

        // Looked up before the video check so setOffsetStart and the fade in stopVideoPlayer still
        // find their views for image-only banners.
        videoContainer = findViewById(R.id.video_group)
        guidelineStart = findViewById(R.id.video_description_start_guideline)
        val videoUrl: String? = data.videoUrl
        // With no video URL no player is created, so onSelected never schedules autoplay for this
        // item.
        if (videoUrl.isNullOrBlank()) return

        // The listener lets errors release the player and STATE_ENDED stop it. Repeat off makes
        // STATE_ENDED reachable.
        player = SimpleExoPlayer
            .Builder(context)
            .setTrackSelector(DefaultTrackSelector())
        ?.build()
            ?.apply {
                addListener(playerListener)
                repeatMode = ExoPlayer.REPEAT_MODE_OFF
            }

        // The source is only built here; it is prepared later, inside autoStartVideo.
        videoSource = createMediaSource(context, videoUrl)

        val carouselItemVideoDetailsTitle: TextView? = findViewById(R.id.carousel_item_video_details_title)
        val carouselItemVideoDetailsDesc: TextView? = findViewById(R.id.carousel_item_video_details_description)
        val carouselItemVideoPlayer: PlayerView? = findViewById(R.id.carousel_item_video_player)

        // Missing title or description clears the text instead of leaving old values.
        carouselItemVideoDetailsTitle?.text = data.videoTitle ?: ""
        carouselItemVideoDetailsDesc?.text = data.videoShortDescription ?: ""

        carouselItemVideoPlayer?.player = player
    }

    private fun loadImageFromUrl(imageView: ImageView, url: String) {
        Glide
            .with(imageView.context)
            .load(url)
            .error(R.drawable.no_connection_banner)
            .into(imageView)
    }

    private fun createMediaSource(context: Context, videoUrl: String): MediaSource {
        val userAgent = Util.getUserAgent(context, USER_AGENT_APPLICATION_NAME)
        val mediaDataSourceFactory = DefaultHttpDataSourceFactory(
            userAgent,
            DefaultBandwidthMeter()
        )

        val videoUri = Uri.parse(videoUrl)

        return ProgressiveMediaSource
            .Factory(mediaDataSourceFactory)
            .createMediaSource(videoUri)
    }

    fun onSelected(pagerFocused: Boolean) {
        isPresented = true
        if (pagerFocused && player != null) {
            // Nothing is scheduled when the pager lacks focus or the banner has no video.
            postDelayed(autoStartVideo, VIDEO_AUTO_PLAY_DELAY)
        }
    }

    fun onUnselected() {
        isPresented = false
        // Cancelling before stopping keeps a pending start from restarting playback after the
        // stop.
        removeCallbacks(autoStartVideo)
        stopVideoPlayer()
    }

    private fun stopVideoPlayer() {
        toggleVideoPlayer(false)
        player?.playWhenReady = false
        // stop keeps the player instance, so a later autoStartVideo can prepare it again.
        player?.stop()
    }

    private fun toggleVideoPlayer(expand: Boolean) {
        videoContainer?.animate()
            ?.alpha(if (expand) 1f else 0f)
            ?.setDuration(DURATION_FADE_PLAYER_TRANSITION)
            ?.start()
    }

    private val autoStartVideo = Runnable {
        videoSource?.let { videoSource ->
            player?.apply {
                // resetPosition and resetState are true, so each selection starts the video from
                // the beginning.
                prepare(videoSource, true, true)
                playWhenReady = true
                toggleVideoPlayer(true)
            }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: ExoPlaybackException) {
            // After an error the player is gone, and this view plays no video unless
            // loadBannerView runs again.
            releasePlayer()
        }

        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            when (playbackState) {
                // Only the ended state is handled; stopping also fades the container out. Other
                // states are ignored.
                ExoPlayer.STATE_ENDED -> {
                    stopVideoPlayer()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        releasePlayer()

        videoSource = null
        videoContainer = null
        selectListener = null
        super.onDetachedFromWindow()
    }

    private fun releasePlayer() {
        stopVideoPlayer()
        // Removing the listener before release keeps callbacks from reaching this view; nulling
        // the field turns later player calls into no-ops.
        player?.removeListener(playerListener)
        player?.release()
        player = null
    }

    fun setOffsetStart(offsetStart: Int) {
        // Moves the guideline to offsetStart pixels from the start edge. It does nothing before
        // loadBannerView has found the guideline.
        guidelineStart?.setGuidelineBegin(offsetStart)
    }
}
