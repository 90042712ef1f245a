/*
 * Hosts channel playback on a TV screen. It builds an ExoPlayer, wraps it in a
 * LeanbackPlayerAdapter and a ChannelsControlGlue, and layers extra views over the base video
 * fragment: player view, play/pause animation, wallpaper, logo, clock, track controls, number
 * picker, subscription and locked-channel screens. ChannelsPlaybackViewModel is the shared state.
 * The fragment observes it to start playback, update the clock and logo, and move between the
 * INITIAL, EXPANDED, HIDDEN and ZAPPING screen states, and it feeds key presses, progress-derived
 * flags and zap requests back into it. Key events arrive through the glue host's intercept
 * listener. The player is built in onViewCreated, stopped in onStop, replayed through the view
 * model in onStart and released in onDestroyView.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.video.VideoListener
import com.brivofen.android.ottplayer.BuildConfig
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.bbox.SubscriptionInactiveActivity
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.dbupdateservice.mapChannelModel
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.LeanbackPlayerAdapter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsBackToStartAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsLiveAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsWatchNextAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.actions.ChannelsWatchPreviousAction
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.ChannelResolution
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.ChannelsPlayerState
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.getChannelResolution
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.getChannelResolutionBasedOnHeight
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.handler.ChannelsKeyEventHandler
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelsActionsPlaybackPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter.ChannelsPlaybackTransportRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.EpgTrackSelection
import com.brivofen.android.ottplayer.leanback.launcher.playback.TrackInfoUpdate
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.FastForwardAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.RewindAction
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlayPauseView
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.model.FavoriteChannelItem
import com.brivofen.android.ottplayer.reminder.ReminderHelper
import com.brivofen.android.ottplayer.utils.DateUtils
import com.brivofen.android.ottplayer.utils.PreferenceStorage
import com.brivofen.android.ottplayer.utils.isDefaultLauncher
import com.brivofen.android.ottplayer.utils.setTextOrHide
import com.brivofen.android.ottplayer.utils.setTint
import com.brivofen.android.ottplayer.utils.showOrHide
import com.brivofen.android.ottplayer.views.CustomSubscriptionNeededView
import com.brivofen.android.ottplayer.views.LockedChannelLayout as BaseLockedChannelLayout

import java.util.concurrent.TimeUnit

import retrofit2.Call

private const val NO_TRACKS_INCLUDED:Int = -1

/**
 * Implements TrackInfoUpdate because EpgTrackSelection is constructed with this fragment and
 * pushes audio and subtitle availability back into the secondary controls.
 */
class ChannelsPlaybackFragment : VideoSupportFragment(), TrackInfoUpdate {

    private lateinit var dayOfMonth: TextView
    private lateinit var dayOfWeek: TextView
    private lateinit var currentHourAndMinute: TextView
    private lateinit var channelLogo: ImageView
    private lateinit var channelNumber: TextView
    private var logoAndSecondaryControls: ConstraintLayout? = null
    private var time: ConstraintLayout? = null
    private var exoPlayerView: PlayerView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var exoPlayerDefaultTrackSelector: DefaultTrackSelector? = null
    /**
     * Step of 60 000 ms used by both rewindFixed and forwardFixed.
     */
    private val playerRewindFfwOffset = TimeUnit.SECONDS.toMillis(60)
    /**
     * One meter for the fragment's lifetime, handed to the LeanbackPlayerAdapter when the player
     * is built.
     */
    private val bandwidthMeter = DefaultBandwidthMeter()
    private lateinit var viewModel: ChannelsPlaybackViewModel
    private lateinit var viewModelFactory: ChannelsPlaybackViewModelFactory
    private var controlGlue: ChannelsControlGlue? = null
    private lateinit var epgTrackSelection: EpgTrackSelection
    private var subtitleImage: ImageView? = null
    private var languageImage: ImageView? = null
    private var subtitlesHover: TextView? = null
    private var languageHover: TextView? = null
    private var qualityHover: TextView? = null
    private var subtitles: ConstraintLayout? = null
    private var language: ConstraintLayout? = null
    private var quality: ConstraintLayout? = null
    private var subtitlesText: TextView? = null
    private var languageText: TextView? = null
    private var qualityText: TextView? = null
    private var autoText: TextView? = null
    private var isSubtitleDisabled: Boolean = false
    private var isAudioDisabled: Boolean = false
    /**
     * These two flags settle which comes first: the first item selection in the controls row, or
     * the first INITIAL state. Whichever arrives second turns on overlay auto-hide.
     */
    private var isControlsRowViewCreated: Boolean = false
    private var isDataSourceSetBeforeControlsRowViewCreated: Boolean = false
    /**
     * Set the first time the clock slides in while it is configured to stay on, so in that mode it
     * animates in only once.
     */
    private var dateShown: Boolean = false
    /**
     * Set on every hide, so the next showControlsOverlay moves focus back to play/pause and then
     * clears it.
     */
    private var shouldFocusPlayPause: Boolean = false
    /**
     * Read once in onCreate; it gates the handling of key codes 138 and 141 in
     * onVideoFragmentKeyEvent.
     */
    private var isHP4406: Boolean = false
    /**
     * Launch extras read from the activity intent in onCreate and passed to the view model
     * factory; a missing position gives 0, a missing EPG start gives -1 and a missing favourite
     * flag gives false.
     */
    private var channelId: String? = null
    private var channelPosition: Long? = null
    private var epgStart: Long? = null
    private var isFavouriteChannel: Boolean = false
    /**
     * Pixel offsets of the progress bar alignment in the collapsed and expanded layouts;
     * expandDetailsSlideAnimator runs from the first to the second.
     */
    private var bottomOffset: Int = 0
    private var expandedBottomOffset: Int = 0
    private lateinit var numberPicker: ConstraintLayout
    private lateinit var numberPickerText: TextView
    private lateinit var subscriptionCustomView: CustomSubscriptionNeededView
    private lateinit var lockedChannelLayout: LockedChannelLayout
    private lateinit var playPlayPauseView: CustomPlayPauseView
    private lateinit var expandDetailsAnimator: AnimatorSet
    private lateinit var expandDetailsSlideAnimator: ValueAnimator
    private var keyEventHandler: ChannelsKeyEventHandler? = null
    /**
     * Both are filled lazily on first successful lookup by getRowsSupportFragment and
     * getDetailsBackground.
     */
    private var _rowsSupportFragment: RowsSupportFragment? = null
    private var _detailsBackground: GradientDrawable? = null
    private val detailsSlideAnimatorUpdateListener =
            ValueAnimator.AnimatorUpdateListener {
                // Each animated integer becomes the progress bar's alignment offset, so the
                // controls row slides with the animator.
                val offset = it.animatedValue as Int
                changeFacetAlignmentOffsetByValue(offset)
            }
    /**
     * Three colour holders named startColor, centerColor and endColor; the update listener below
     * reads them back by these exact names.
     */
    private val expandDetailsBackgroundAnimatorProperties = arrayOfNulls<PropertyValuesHolder>(3)
    private lateinit var expandDetailsBackgroundAnimator: ValueAnimator

    /**
     * Rebuilds the description background's three-stop gradient on every animation frame; it does
     * nothing while that background cannot be found.
     */
    private val detailsBackgroundAnimatorUpdateListener =
            ValueAnimator.AnimatorUpdateListener { valueAnimator: ValueAnimator ->
                getDetailsBackground()?.colors = intArrayOf(
                        valueAnimator.getAnimatedValue("startColor") as Int,
                        valueAnimator.getAnimatedValue("centerColor") as Int,
                        valueAnimator.getAnimatedValue("endColor") as Int)
            }
    /**
     * Main-thread handler for delayed overlay work; zapping uses its own channelChangeHandler so
     * that onPause can cancel only the zap.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Player position captured at the last error, or -1. restartPlaybackAfterPlayerError resumes
     * from it, and playUri skips the INITIAL state for such a retry and then resets it to -1.
     */
    private var onPlayerErrorPosition: Long = -1

    /**
     * False until the glue exists; afterwards mirrors the glue's isInSeek flag.
     */
    val isInSeek: Boolean
        get() = controlGlue?.isInSeek ?: false

    val isNoSubscriptionViewVisible
        get() = _isNoSubscriptionViewVisible

    val isLockedChannelViewVisible
        get() = _isLockedChannelViewVisible

    private var _isNoSubscriptionViewVisible = false
    // leanback 1.0.0's PlaybackSupportFragment has no such switch (it came with leanback 1.1.0),
    // so the flag is kept here for the back-key handling below.
    private var showOrHideControlsOverlayOnUserInteraction = true

    /**
     * Turned off on the down event of a channel key and while the subscription view shows; the
     * track controls' back-key listener reads it.
     */
    fun isShowOrHideControlsOverlayOnUserInteraction() = showOrHideControlsOverlayOnUserInteraction

    fun setShowOrHideControlsOverlayOnUserInteraction(enable: Boolean) {
        showOrHideControlsOverlayOnUserInteraction = enable
    }

    private var _isLockedChannelViewVisible = false
    /**
     * Dispatches transport row clicks. Play/pause is matched by type first, and all other actions
     * by the resource ids their classes are built with.
     */
    private val onActionClickedListener: OnActionClickedListener =
            OnActionClickedListener { action ->
                if (action is PlaybackControlsRow.PlayPauseAction) {
                    playPauseEventHandler()
                } else when (action.id) {
                    R.id.vod_playback_control_ffw_action.toLong() -> forwardFixed()
                    R.id.vod_playback_control_rewind_action.toLong() -> rewindFixed()
                    R.id.channels_playback_control_restart_action.toLong() -> backToStart()
                    R.id.channels_playback_control_live_action.toLong() -> goToLive()
                    R.id.channels_playback_control_watch_next.toLong() -> {
                        // While the playing EPG is current, the button toggles a reminder on the
                        // next EPG through ReminderHelper, and the callbacks swap the icons; on
                        // any other EPG the view model starts the next one.
                        if (isPlayingEpgCurrent()) {
                            val nextEpg = viewModel.nextEPG.value
                            // With no next EPG known, the click is dropped.
                            nextEpg ?: return@OnActionClickedListener
                            ReminderHelper.handleReminderClick(nextEpg, requireActivity(), ::onReminderAdded, ::onReminderRemoved)
                        } else {
                            viewModel.startNext()
                        }
                    }
                    R.id.channels_playback_control_watch_previous.toLong() -> viewModel.startPrevious(true)
                }
            }
    /**
     * Lets Back or Escape on a focused track control close the overlay instead of leaving the
     * screen. The key is consumed on both down and up while the switch is on and the overlay
     * shows, but the overlay hides only on the up event; every other key passes through.
     */
    private val onTrackControlsKeyListener = View.OnKeyListener { _, keyCode, event ->
        val overlayVisible = isControlsOverlayVisible()
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (isShowOrHideControlsOverlayOnUserInteraction() && overlayVisible) {
                if (event.action == KeyEvent.ACTION_UP) {
                    hideControlsOverlay(true)
                }
                return@OnKeyListener true
            }
        }
        false
    }

    /**
     * Handles the channel list fetched after a 400 from the stream. A failure simply retries
     * playback. On success, no channel with access 1 opens SubscriptionInactiveActivity; the
     * playing channel found with access 0 shows the subscription screen with its logo; anything
     * else retries playback.
     */
    val getChannelsOnPlayerErrorCallback: ARestService.WrapperCallback<ChannelsResponse> = object : ARestService.WrapperCallback<ChannelsResponse> {
        override fun failure(call: Call<ChannelsResponse>, t: Throwable?) {
            // The answer can arrive after the fragment is destroyed; below CREATED nothing is
            // touched.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
            restartPlaybackAfterPlayerError()
        }

        override fun success(response: ChannelsResponse) {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
            val hasBBoxSubscription = response.data.values.any { it.access == 1 }
            if (!hasBBoxSubscription) {
                val intent = Intent(requireContext(), SubscriptionInactiveActivity::class.java)
                // When the app is not the default launcher, the inactive screen starts in a new
                // task that clears the current one.
                if (!requireActivity().application.isDefaultLauncher()) {
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent)
            } else {
                // firstOrNull gives null if the playing channel is missing from the response, or if
                // no channel is set yet. Playback is then restarted.
                val actualChannel = response.data.values.firstOrNull { it.id == viewModel.channel.value?.id }
                if (actualChannel != null && actualChannel.access == 0) {
                    // The spinner is hidden and disabled so it stays off while the subscription
                    // screen covers the player.
                    progressBarManager.hide()
                    progressBarManager.disableProgressBar()
                    setSubscriptionVisibility(true)
                    subscriptionCustomView.updateChannelLogo(actualChannel.images)
                    return
                }
                restartPlaybackAfterPlayerError()
            }
        }
    }
    /**
     * Stores the position first so a retry resumes where the error hit. A source error with HTTP
     * code 400 checks channel access. Other HTTP codes from the source trigger nothing more, and
     * every non-HTTP error restarts playback directly.
     */
    private val onPlayerErrorListener = object : Player.Listener {
        override fun onPlayerError(error: ExoPlaybackException) {
            onPlayerErrorPosition = exoPlayer?.currentPosition ?: -1
            if (error is ExoPlaybackException &&
                    error.type == ExoPlaybackException.TYPE_SOURCE &&
                    error.sourceException is HttpDataSource.InvalidResponseCodeException) {
                if ((error.sourceException as HttpDataSource.InvalidResponseCodeException).responseCode == 400) {
                    MHApi.getInstance().getAvailableChannels(getChannelsOnPlayerErrorCallback)
                }
            } else {
                restartPlaybackAfterPlayerError()
            }
        }
    }

    /**
     * Replays the current channel and EPG at the error position; without a channel id or playing
     * EPG it falls back to the last show saved in preferences.
     */
    private fun restartPlaybackAfterPlayerError() {
        val channel = viewModel.channel.value
        val contentId = channel?.id
        val playingEpg = viewModel.playingEpg.value
        if (contentId.isNullOrEmpty() || playingEpg == null) {
            playLastShow()
        } else {
            // The favourite flag comes from the item's runtime type, not from the launch extra.
            val isFavourite = channel is FavoriteChannelItem
            viewModel.playChannelById(contentId, isFavourite, playingEpg.start, onPlayerErrorPosition)
        }
    }

    /**
     * READY refreshes the track info shown in the secondary controls; ENDED moves on to the next
     * EPG.
     */
    private val onPlayerStateChangedListener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    epgTrackSelection.updateCurrentTrackInfo()
                }
                Player.STATE_ENDED -> {
                    viewModel.startNext()
                }
            }
        }
    }

    private val exoPlayerVideoListener = object : VideoListener {
        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // Only while auto quality is on, each size change reruns onVideoQualityUpdate with the
            // auto label, so the shown quality follows the new height.
            val videoQualitySelected = resources.getString(R.string.track_selection_auto)
            val isAutoVideoQualitySet = epgTrackSelection.isAutoVideoQualitySet()
            if (isAutoVideoQualitySet) {
                onVideoQualityUpdate(resolutionName = videoQualitySelected)
            }
        }

        override fun onRenderedFirstFrame() {
            // hideWallpaperIfItsNeeded arms the flag; the first frame rendered afterwards removes
            // the wallpaper and logo covers and disarms it, so this runs once per arming.
            if (hideSurfaceViewCover) {
                hideSurfaceViewCover = false
                staticChannelWallpaperView?.visibility = View.GONE
                channelLogoView?.visibility = View.GONE
            }
        }
    }

    /**
     * Set by hideWallpaperIfItsNeeded and cleared on the next rendered first frame.
     */
    private var hideSurfaceViewCover = false
    private var staticChannelWallpaperView: ImageView? = null
    private var channelLogoView: ImageView? = null

    init {
        // Runs at construction, before any view exists; the spinner waits this configured delay
        // before showing while buffering.
        progressBarManager.initialDelay = BuildConfig.BUFFERING_STREAM_PROGRESS_BAR_INITIAL_DELAY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One-shot listener. The first item selection proves the controls row view exists, so it
        // records that and unregisters itself, and if an INITIAL state came earlier it turns
        // auto-hide on now.
        setOnItemViewSelectedListener(object : OnItemViewSelectedListener {
            override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
                isControlsRowViewCreated = true
                setOnItemViewSelectedListener(null)
                if (isDataSourceSetBeforeControlsRowViewCreated) {
                    isControlsOverlayAutoHideEnabled = true
                }
            }
        })
        // All launch data comes from the hosting activity's intent, so the fragment depends on
        // that activity having set these extras.
        channelId = requireActivity().intent.getStringExtra("CHANNEL_ID_KEY")
        channelPosition = requireActivity().intent.getLongExtra("CHANNEL_POSITION_KEY", 0L)
        epgStart = requireActivity().intent.getLongExtra("CHANNEL_EPG_START_KEY", -1L)
        isFavouriteChannel = requireActivity().intent.getBooleanExtra("FAVORITE_CHANNEL_ID_KEY", false)
        // Read here because initializePlayer and initAnimation, both run later in onViewCreated,
        // need them.
        bottomOffset = resources.getDimensionPixelSize(R.dimen.bbox_initial_channels_player_controls_offset)
        expandedBottomOffset = resources.getDimensionPixelSize(R.dimen.bbox_expanded_channels_player_controls_offset)
        // Must follow the intent reads above, since the factory captures those values.
        initViewModel()
        isHP4406 = (requireContext().applicationContext as? com.brivofen.android.ottplayer.Application)?.isHP4406() ?: false
        // Starts with the overlay hidden; the overridden hide also pushes HIDDEN into the view
        // model.
        hideControlsOverlay(false)
    }

    /**
     * Inserts views directly above the base surface view in z-order: the ExoPlayer view, the
     * play/pause animation, the wallpaper and then the logo. The remaining overlays are only
     * inflated here and are added in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        val rootViewGroup = rootView as? ViewGroup
        // If the base root is not a ViewGroup, it is returned as is, with no extra views.
        rootViewGroup ?: return rootView
        val playerView = inflater.inflate(R.layout.exo_player_surface_type_none_view, rootViewGroup, false) as PlayerView
        // Each insert pre-increments this index to keep the order. With the surface at index 0,
        // the player lands at 1, the animation at 2, the wallpaper at 3 and the logo at 4.
        var playerParentIndex = rootViewGroup.indexOfChild(surfaceView)
        logoAndSecondaryControls = LayoutInflater.from(requireContext()).inflate(R.layout.layout_logo_and_secondary_controls,
                rootViewGroup, false) as ConstraintLayout
        time = LayoutInflater.from(requireContext()).inflate(R.layout.layout_time, rootViewGroup, false) as ConstraintLayout
        numberPicker = LayoutInflater.from(requireContext()).inflate(R.layout.layout_channel_picker, rootViewGroup, false) as ConstraintLayout
        // Both full-screen overlays use a context whose density may be forced to 240 dpi by
        // createHdpiContext.
        val hdpiContext = createHdpiContext()
        subscriptionCustomView = CustomSubscriptionNeededView(hdpiContext)
        val subscriptionLayoutParams = subscriptionCustomView.layoutParams
        // A freshly built view may have no layout params yet; in that case they are left unset
        // here and addView supplies defaults later.
        if (subscriptionLayoutParams != null) {
            subscriptionLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            subscriptionLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            subscriptionCustomView.layoutParams = subscriptionLayoutParams
        }
        subscriptionCustomView.showOrHide(false)
        lockedChannelLayout = LockedChannelLayout(hdpiContext)
        val pwdParams = lockedChannelLayout.layoutParams
        if (pwdParams != null) {
            pwdParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            pwdParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            lockedChannelLayout.layoutParams = pwdParams
        }
        lockedChannelLayout.showOrHide(false)
        // While the password field has focus, up/down and channel keys still zap on release, and
        // the matching down events are not consumed; every other key goes to the layout's own
        // handling.
        lockedChannelLayout.setPasswordViewOnKeyListener{ _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                if (event.action == KeyEvent.ACTION_UP) {
                    onChannelUp()
                    return@setPasswordViewOnKeyListener true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                if (event.action == KeyEvent.ACTION_UP) {
                    onChannelDown()
                    return@setPasswordViewOnKeyListener true
                }
            } else {
                return@setPasswordViewOnKeyListener lockedChannelLayout.handleKeyEvent(event)
            }
            return@setPasswordViewOnKeyListener false
        }
        // Once the channel is unlocked, the keyboard and the locked view go away and the EPG
        // descriptions are reloaded.
        lockedChannelLayout.setOnChannelUnlockedListener{
            hidePasswordView()
        }
        numberPickerText = numberPicker.findViewById(R.id.tv_channel_picker_dialog)
        subtitles = logoAndSecondaryControls?.findViewById(R.id.cl_subtitles_wrapper)
        subtitleImage = subtitles?.findViewById(R.id.iv_subtitles)
        quality = logoAndSecondaryControls?.findViewById(R.id.cl_quality_wrapper)
        language = logoAndSecondaryControls?.findViewById(R.id.cl_language_wrapper)
        languageImage = language?.findViewById(R.id.iv_language)
        subtitlesText = subtitles?.findViewById(R.id.tv_subtitles)
        languageText = language?.findViewById(R.id.tv_language)
        qualityText = quality?.findViewById(R.id.tv_quality)
        autoText = quality?.findViewById(R.id.tv_auto)
        channelNumber = logoAndSecondaryControls?.getViewById(com.bulsat.android.bbox.R.id.tv_channel_number) as TextView
        channelLogo = logoAndSecondaryControls?.getViewById(R.id.iv_channel_playback_logo) as ImageView
        currentHourAndMinute = time?.getViewById(R.id.tv_current_hour_and_minute) as TextView
        dayOfWeek = time?.findViewById<TextView>(R.id.tv_day_of_week) as TextView
        dayOfMonth = time?.findViewById<TextView>(R.id.tv_day_of_month) as TextView
        subtitlesHover = logoAndSecondaryControls?.findViewById<TextView>(R.id.tv_subtitles_hover) as TextView
        languageHover = logoAndSecondaryControls?.findViewById<TextView>(R.id.tv_language_hover) as TextView
        qualityHover = logoAndSecondaryControls?.findViewById<TextView>(R.id.tv_quality_hover) as TextView
        playPlayPauseView = CustomPlayPauseView(requireContext())
        // Each control opens the chooser for the renderer of its track type; when no such renderer
        // exists, getTrackGroupCode gives -1 and showTrackChooser does nothing.
        language?.setOnClickListener { showTrackChooser(getTrackGroupCode(C.TRACK_TYPE_AUDIO), C.TRACK_TYPE_AUDIO) }
        quality?.setOnClickListener { showTrackChooser(getTrackGroupCode(C.TRACK_TYPE_VIDEO), C.TRACK_TYPE_VIDEO) }
        subtitles?.setOnClickListener { showTrackChooser(getTrackGroupCode(C.TRACK_TYPE_TEXT), C.TRACK_TYPE_TEXT) }
        // Hover labels show only while their control has focus.
        subtitles?.setOnFocusChangeListener { _: View?, hasFocus: Boolean -> subtitlesHover?.showOrHide(hasFocus) }
        quality?.setOnFocusChangeListener { _: View?, hasFocus: Boolean -> qualityHover?.showOrHide(hasFocus) }
        language?.setOnFocusChangeListener { _: View?, hasFocus: Boolean -> languageHover?.showOrHide(hasFocus) }
        // All three controls share the back-key listener that closes the overlay.
        language?.setOnKeyListener(onTrackControlsKeyListener)
        quality?.setOnKeyListener(onTrackControlsKeyListener)
        subtitles?.setOnKeyListener(onTrackControlsKeyListener)
        // The leanback glue provides the controls, and the shutter is transparent so it does not
        // cover the views underneath before the first frame.
        playerView.setUseController(false)
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        exoPlayerView = playerView
        rootViewGroup.addView(playerView, ++playerParentIndex)
        rootViewGroup.addView(playPlayPauseView, ++playerParentIndex)
        // The wallpaper and then the logo sit above the player, so they can cover it until the
        // first frame renders.
        initWallpaperView(rootViewGroup, ++playerParentIndex)
        initChannelLogoView(rootViewGroup, ++playerParentIndex)
        return rootView
    }

    /**
     * Runs after onCreateView, so every overlay view referenced below already exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Creates epgTrackSelection and controlGlue, which the observers registered below use.
        initializePlayer()
        // Needs bottomOffset and expandedBottomOffset, which onCreate has already read.
        initAnimation()
        (view as? ViewGroup)?.apply {
            // Added last, so these sit above everything from onCreateView, each later one above
            // the earlier: the clock ends up on top and the locked view sits above the
            // subscription view.
            addView(numberPicker)
            addView(subscriptionCustomView)
            addView(lockedChannelLayout)
            addView(logoAndSecondaryControls)
            addView(time)
        }
        // Once the EPG list arrives, the view model picks the EPG by start hour.
        viewModel.hasEpgList.observe(viewLifecycleOwner, Observer { viewModel.getEpgByStartHour() })
        viewModel.channel.observe(viewLifecycleOwner, Observer {
            // A channel without a resolution leaves the track selection unchanged.
            val resolution = viewModel.channel.value?.resolution ?: return@Observer
            epgTrackSelection.updateChannelResolution(resolution)
        })
        // A new URI plays only once a playing EPG is known; a missing position becomes -1, which
        // playUri treats as no position. When an EPG is known, the subscription screen is hidden
        // even if the URI is null.
        viewModel.uriToPlay.observe(viewLifecycleOwner, Observer {
            val epg = viewModel.playingEpg.value ?: return@Observer
            it?.let { playUri(epg, it, viewModel.position ?: -1) }
            setSubscriptionVisibility(false)
        })
        viewModel.channelLogo.observe(viewLifecycleOwner, Observer {
            ThumbnailLoadingHelper.loadLeftLogo(channelLogo, it)
        })
        viewModel.channelNumber.observe(viewLifecycleOwner, Observer {
            channelNumber.text = it.toString()
        })
        // Formats the view model's current time as hour and minute, weekday name, and day with
        // month name.
        viewModel.currentTime.observe(viewLifecycleOwner, Observer {
            currentHourAndMinute.text = DateUtils.formatDate(it, "HH:mm")
            dayOfWeek.text = DateUtils.formatDate(it, "EEEE")
            dayOfMonth.text = DateUtils.formatDate(it, "dd MMMM")
        })
        // Observes only distinct state changes and compares with oldScreenState to decide whether
        // the top bars must slide in again.
        viewModel.distinctScreenState.observe(viewLifecycleOwner, Observer {
            when (it) {
                // INITIAL clears the actions, makes the track controls unfocusable and slides the
                // top bars in when coming from HIDDEN; auto-hide is enabled now if the row view
                // exists, or else left pending for the first selection.
                ChannelsPlayerState.INITIAL -> {
                    getControlsAdapter()?.clear()
                    if (viewModel.oldScreenState.value == ChannelsPlayerState.HIDDEN) {
                        topGradientShowAnimation()
                    }
                    removeFocusability()
                    if (isControlsRowViewCreated) {
                        isControlsOverlayAutoHideEnabled = true
                    } else {
                        isDataSourceSetBeforeControlsRowViewCreated = true
                    }
                }
                ChannelsPlayerState.HIDDEN -> {
                    // The actions are cleared only after 350 ms, the same length as the hide
                    // animations, so they do not vanish while the overlay is still fading out.
                    handler.postDelayed({ getControlsAdapter()?.clear() }, ANIMATION_DURATION)
                    isControlsOverlayAutoHideEnabled = false
                    hideControlsOverlay(true)
                }
                ChannelsPlayerState.ZAPPING -> {
                    if (viewModel.oldScreenState.value == ChannelsPlayerState.HIDDEN) {
                        topGradientShowAnimation()
                    }
                    isControlsOverlayAutoHideEnabled = false
                    // Calls the base hide and skips this class's override, so hiding for zapping
                    // does not push HIDDEN into the view model and replace ZAPPING.
                    super.hideControlsOverlay(true)
                }
                // EXPANDED makes the track controls focusable, rebuilds the actions and focuses
                // play/pause; tickle keeps the overlay up with auto-hide on, and the animator
                // slides the progress bar to the expanded offset.
                ChannelsPlayerState.EXPANDED -> {
                    addFocusability()
                    addControls()
                    setFocusOnPlayPause()
                    if (viewModel.oldScreenState.value == ChannelsPlayerState.HIDDEN) {
                        topGradientShowAnimation()
                    }
                    isControlsOverlayAutoHideEnabled = true
                    tickle()
                    expandDetailsAnimator.start()
                }
                else -> Unit
            }
        })
        viewModel.channelNumberPickerValue.observe(viewLifecycleOwner, Observer {
            // An empty or null picker value turns overlay toggling on user input back on.
            if (it.isNullOrEmpty()) {
                setShowOrHideControlsOverlayOnUserInteraction(true)
            }
            numberPickerText.setTextOrHide(it)
        })
        viewModel.showNoSubscription.observe(viewLifecycleOwner, Observer {
            // Both screens need the channel for its logo, so a missing channel leaves them hidden.
            val channel = viewModel.channel.value ?: return@Observer
            hideControlsOverlay(true)
            setSubscriptionVisibility(true)
            subscriptionCustomView.updateChannelLogo(channel.images)
        })
        viewModel.showPasswordView.observe(viewLifecycleOwner, Observer {
            val channel = viewModel.channel.value ?: return@Observer
            hideControlsOverlay(true)
            lockedChannelLayout.showOrHide(true)
            _isLockedChannelViewVisible = true
            lockedChannelLayout.updateChannelLogo(channel)
            lockedChannelLayout.showPassword(channel)
        })
        // Hides the locked view without the keyboard and EPG work that hidePasswordView does.
        viewModel.hidePasswordView.observe(viewLifecycleOwner, Observer {
            lockedChannelLayout.showOrHide(false)
            _isLockedChannelViewVisible = false
        })
    }

    /**
     * Set in onStop and consumed once by the next onStart.
     */
    private var shouldRestartPlaybackInOnStart: Boolean = false
    override fun onStart() {
        super.onStart()
        // After a stop the player was reset, so playback is requested again with start -1. The
        // channel is taken from the view model, then from ChannelController's selected index, then
        // from its first channel, and finally the last id in preferences; with none of these the
        // activity finishes.
        if (shouldRestartPlaybackInOnStart) {
            shouldRestartPlaybackInOnStart = false
            val channel = viewModel.channel.value
                ?: ChannelController.getChannelByIndex(ChannelController.currentSelectedChannelIndex)
                    ?: ChannelController.getChannelByIndex(0)
            val contentId = channel?.id ?: PreferenceStorage.lastChannelId
            if (contentId.isNullOrEmpty()) {
                requireActivity().finish()
            } else {
                viewModel.playChannelById(contentId, channel is FavoriteChannelItem, -1L)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Hides the spinner and gives the progress bar focus on every resume.
        progressBarManager.hide()
        focusProgressBar()
    }

    override fun onStop() {
        super.onStop()
        // The playing EPG is saved before the stop; stop(true) also resets the player, which is
        // why onStart has to ask for playback again.
        viewModel.saveCurrentlyPlayingEpgToPreferences()
        exoPlayer?.stop(true)
        shouldRestartPlaybackInOnStart = true
    }

    override fun onDestroyView() {
        // The view lets go of the player before it is released, and the row listener that captures
        // this fragment is cleared before the base view teardown.
        exoPlayerView?.player = null
        exoPlayerView = null
        releasePlayer()
        (controlGlue?.playbackRowPresenter as? PlaybackTransportRowPresenter)?.setOnActionClickedListener(null)
        super.onDestroyView()
    }

    fun setKeyEventHandler(keyEventHandler: ChannelsKeyEventHandler) {
        this.keyEventHandler = keyEventHandler
    }

    /**
     * Both reminder callbacks mark the next EPG and swap the reminder icons; nothing happens if
     * the next EPG is gone.
     */
    private fun onReminderAdded() {
        val nextEpg = viewModel.nextEPG.value ?: return
        nextEpg.setHasReminder(true)
        getControlsPresenter()?.setReminderIcons(true)
    }

    private fun onReminderRemoved() {
        val nextEpg = viewModel.nextEPG.value ?: return
        nextEpg.setHasReminder(false)
        getControlsPresenter()?.setReminderIcons(false)
    }

    private fun isPlayingEpgCurrent() = viewModel.playingEpg.value?.isCurrent == true

    /**
     * Walks glue, controls row, primary actions adapter and presenter selector, and takes the
     * first presenter; any missing step gives null.
     */
    private fun getControlsPresenter(): ChannelsActionsPlaybackPresenter? =
            controlGlue?.controlsRow?.primaryActionsAdapter?.presenterSelector?.presenters?.firstOrNull() as?
                    ChannelsActionsPlaybackPresenter

    /**
     * Only the slide animator is added to expandDetailsAnimator. The colour animator is built with
     * twice the slide duration but is not part of that set.
     */
    private fun initAnimation() {
        expandDetailsSlideAnimator = ValueAnimator.ofInt(bottomOffset, expandedBottomOffset).apply {
            duration = resources.getInteger(R.integer.bbox_vod_fade_animation_duration).toLong()
            addUpdateListener(detailsSlideAnimatorUpdateListener)
        }
        val colorAnimationEvaluator = ArgbEvaluator()
        expandDetailsBackgroundAnimatorProperties[0] = PropertyValuesHolder
                .ofInt("startColor",
                        ContextCompat.getColor(requireContext(), R.color.channels_collapsed_end_gradient),
                        ContextCompat.getColor(requireContext(), R.color.channels_expanded_end_gradient)).apply {
                    setEvaluator(colorAnimationEvaluator)
                }
        expandDetailsBackgroundAnimatorProperties[1] = PropertyValuesHolder
                .ofInt("centerColor",
                        ContextCompat.getColor(requireContext(), R.color.channels_collapsed_center_gradient),
                        ContextCompat.getColor(requireContext(), R.color.channels_expanded_center_gradient)).apply {
                    setEvaluator(colorAnimationEvaluator)
                }
        expandDetailsBackgroundAnimatorProperties[2] = PropertyValuesHolder
                .ofInt("endColor",
                        ContextCompat.getColor(requireContext(), R.color.channels_collapsed_start_gradient),
                        ContextCompat.getColor(requireContext(), R.color.channels_expanded_start_gradient)).apply {
                    setEvaluator(colorAnimationEvaluator)
                }
        expandDetailsBackgroundAnimator = ValueAnimator.ofPropertyValuesHolder(*expandDetailsBackgroundAnimatorProperties)
                .apply {
                    duration = expandDetailsSlideAnimator.duration * 2
                    addUpdateListener(detailsBackgroundAnimatorUpdateListener)
                }
        expandDetailsAnimator = AnimatorSet()
        expandDetailsAnimator.playTogether(expandDetailsSlideAnimator)
    }

    /**
     * Returns the index of the first renderer of the given track type, or -1 when none matches or
     * there is no player. For example, with renderers ordered video, audio, text, an audio query
     * gives 1.
     */
    private fun getTrackGroupCode(typeConstant: Int): Int {
        exoPlayer?.let { player ->
            val numRenderers = player.rendererCount
            var i = 0
            while (i < numRenderers) {
                if (player.getRendererType(i) == typeConstant) {
                    return i
                }
                i++
            }
        }
        return -1
    }

    /**
     * Builds the track selector, player, adapter and glue in that order and wires them together;
     * with no context attached it returns without building anything.
     */
    private fun initializePlayer() {
        val context = context ?: return
        // Create a default TrackSelector
        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        exoPlayerDefaultTrackSelector = trackSelector
        // EpgTrackSelection shares this selector, so choices made in its chooser apply to this
        // player; it reports quality through onVideoQualityUpdate.
        epgTrackSelection = EpgTrackSelection(trackSelector, this, resources, ::onVideoQualityUpdate)

        val player = SimpleExoPlayer.Builder(requireContext())
                .setTrackSelector(trackSelector)
                .build()

        // Attach listeners
        player.addListener(onPlayerStateChangedListener)
        player.addListener(onPlayerErrorListener)
        player.addVideoListener(exoPlayerVideoListener)
        // Video is drawn on the base fragment's surface view, and subtitles go to the inflated
        // PlayerView's subtitle view.
        player.setVideoSurfaceView(surfaceView)
        exoPlayerView?.subtitleView?.let { player.addTextOutput(it) }
        exoPlayer = player
        val leanbackPlayerAdapter = LeanbackPlayerAdapter(
                context,
                player,
                bandwidthMeter,
                16)

        // Create a glue object for the player.
        val controlGlue = ChannelsControlGlue(
                requireContext(),
                leanbackPlayerAdapter,
                viewModel,
                ::onProgressChanged)
        // Setting the host attaches the glue, which runs ChannelsControlGlue.onAttachedToHost and
        // builds the controls row.
        controlGlue.host = VideoSupportFragmentGlueHost(this@ChannelsPlaybackFragment)

        // No background dimming; auto-hide starts off and is switched on by the INITIAL and
        // EXPANDED states.
        backgroundType = PlaybackSupportFragment.BG_NONE
        controlGlue.isControlsOverlayAutoHideEnabled = false
        this.controlGlue = controlGlue
        // Every key event that reaches the host goes to onVideoFragmentKeyEvent first; a true
        // result consumes it.
        controlGlue.host?.setOnKeyInterceptListener { _, _, event -> onVideoFragmentKeyEvent(event) }

        // The presenter exists only once the glue is attached, so this must come after the host is
        // set.
        getPlaybackTransportRowPresenter()?.setOnActionClickedListener(onActionClickedListener)
        controlGlue.addPlayerCallback(object : PlaybackGlue.PlayerCallback() {
            override fun onPlayCompleted(glue: PlaybackGlue) {
                super.onPlayCompleted(glue)
            }

            // One second after a play-state change, play/pause gets focus if the overlay is
            // visible; trackInitiallyUpdated limits this to the first time.
            override fun onPlayStateChanged(glue: PlaybackGlue) {
                handler.postDelayed({
                    val isOverlayVisible = controlGlue?.host?.isControlsOverlayVisible ?: false
                    if (isOverlayVisible && !trackInitiallyUpdated) {
                        setFocusOnPlayPause()
                        trackInitiallyUpdated = true
                    }
                }, TimeUnit.SECONDS.toMillis(1))
            }
        })
        // Aligns the row on the progress bar view at bottomOffset pixels with percent alignment
        // off; changeFacetAlignmentOffsetByValue later edits this same definition to slide the
        // row.
        val facet = ItemAlignmentFacet()
        facet.setAlignmentDefs(arrayOf(ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = R.id.playback_progress
            itemAlignmentOffset = bottomOffset
            itemAlignmentOffsetPercent = ItemAlignmentFacet.ITEM_ALIGN_OFFSET_PERCENT_DISABLED
        }))
        getPlaybackTransportRowPresenter()?.setFacet(ItemAlignmentFacet::class.java, facet)
    }

    /**
     * Flips to true after the first delayed play/pause focus and never resets.
     */
    private var trackInitiallyUpdated: Boolean = false
    /**
     * Rebuilds the primary actions in this order: previous, back to start, rewind 60, play/pause,
     * fast forward 60, live, next.
     */
    private fun addControls() {
        val playPauseAction = controlGlue?.playPauseAction
        val isPlaying = if (controlGlue?.isPlaying == true) 1 else 0

        playPauseAction?.also {
            it.setDrawables(arrayOf(ContextCompat.getDrawable(requireContext(), R.drawable.ic_mini_epg_control_play),
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_mini_epg_control_pause)))
            // Drawables are play then pause, so index 1, used while playing, shows the pause icon.
            it.index = isPlaying
        }
        getControlsAdapter()?.apply {
            clear()
            add(ChannelsWatchPreviousAction())
            add(ChannelsBackToStartAction())
            add(RewindAction(requireContext()).apply {
                setDrawables(arrayOf(ContextCompat.getDrawable(requireContext(), R.drawable.ic_mini_epg_control_rewind_60)))
            })
            // Play/pause is left out when the glue did not capture one.
            playPauseAction?.let { add(it) }
            add(FastForwardAction(requireContext()).apply {
                setDrawables(arrayOf(ContextCompat.getDrawable(requireContext(), R.drawable.ic_mini_epg_control_fast_forward_60)))
            })
            add(ChannelsLiveAction())
            add(ChannelsWatchNextAction())
        }
    }

    private fun getControlsAdapter() =
            controlGlue?.controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter

    /**
     * The first matching branch wins, so order matters. During a seek only right and fast-forward
     * get through, and while the subscription screen shows only up/down and channel keys do; keys
     * matching no branch go to keyEventHandler. A false result lets the event continue to default
     * handling.
     */
    private fun onVideoFragmentKeyEvent(keyEvent: KeyEvent): Boolean {
        var actionHandled = false
        val keyCode = keyEvent.keyCode
        val isInitialState = viewModel.screenState.value == ChannelsPlayerState.INITIAL
        val isInvisibleControlOverlay = viewModel.screenState.value == ChannelsPlayerState.HIDDEN
        val isExpandedControlOverlay = viewModel.screenState.value == ChannelsPlayerState.EXPANDED
        when {
            isInSeek && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> return false
            isNoSubscriptionViewVisible && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN &&
                    keyCode != KeyEvent.KEYCODE_CHANNEL_UP && keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN -> return false
            DPadKeyHelper.isPlayPauseEvent(keyCode) -> {
                // Key actions other than the release are consumed only while the controls are expanded
                actionHandled = isExpandedControlOverlay
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    playPauseEventHandler()

                    // From HIDDEN, the press also brings up INITIAL and is consumed without the
                    // steps below.
                    if (isInvisibleControlOverlay) {
                        viewModel.changeState(ChannelsPlayerState.INITIAL)
                        return true
                    }
                    if (isInitialState) {
                        // Turning auto-hide off and on again makes the base fragment apply the
                        // setting again, which restarts the hide countdown; the other branches use
                        // the same pair.
                        isControlsOverlayAutoHideEnabled = false
                        isControlsOverlayAutoHideEnabled = true
                    }
                }
            }
            (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) && !isExpandedControlOverlay -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        setShowOrHideControlsOverlayOnUserInteraction(false)
                    }
                    KeyEvent.ACTION_UP -> {
                        actionHandled = true
                        onChannelUp()
                    }
                }
            }
            (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) && !isExpandedControlOverlay -> {
                when (keyEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        setShowOrHideControlsOverlayOnUserInteraction(false)
                    }
                    KeyEvent.ACTION_UP -> {
                        actionHandled = true
                        onChannelDown()
                    }
                }
            }
            // LAST_CHANNEL, or code 138 when isHP4406 is set, replays the last show stored in
            // preferences on release.
            keyCode == KeyEvent.KEYCODE_LAST_CHANNEL || isHP4406 && keyCode == 138 -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    playLastShow()
                    if (isInitialState) {
                        isControlsOverlayAutoHideEnabled = false
                        isControlsOverlayAutoHideEnabled = true
                    }
                }
            }
            // Previous and next keys consume their down events only while EXPANDED, and they step
            // between EPGs on release.
            keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                actionHandled = isExpandedControlOverlay
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    viewModel.startPrevious(true)
                    if (isInitialState) {
                        isControlsOverlayAutoHideEnabled = false
                        isControlsOverlayAutoHideEnabled = true
                    }
                }
            }
            keyCode == KeyEvent.KEYCODE_MEDIA_NEXT -> {
                actionHandled = isExpandedControlOverlay
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    viewModel.startNext()
                    if (isInitialState) {
                        isControlsOverlayAutoHideEnabled = false
                        isControlsOverlayAutoHideEnabled = true
                    }
                }
            }
            // Number keys are passed whole to the view model on release.
            DPadKeyHelper.isNumberKeyEvent(keyCode) -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    viewModel.handleKeyEvent(keyEvent)
                }
            }
            // Code 141 when isHP4406 is set seeks to the start on release; from HIDDEN it also
            // switches to INITIAL and returns at once.
            keyCode == 141 && isHP4406 -> {
                actionHandled = isExpandedControlOverlay
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    backToStart()
                    if (isInitialState) {
                        isControlsOverlayAutoHideEnabled = false
                        isControlsOverlayAutoHideEnabled = true
                    }
                    if (isInvisibleControlOverlay) {
                        viewModel.changeState(ChannelsPlayerState.INITIAL)
                        return true
                    }
                }
            }
            // A right or fast-forward press while the overlay shows and the progress bar has focus
            // is swallowed when canSeekForward refuses. Otherwise it stays unconsumed so the
            // default seeking runs.
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (keyEvent.action == KeyEvent.ACTION_DOWN && isControlsOverlayVisible) {
                    getPlaybackTransportRowPresenter()?.apply {
                        if (isProgressBarFocused && !canSeekForward()) {
                            return true
                        }
                    }
                }
            }
            // INFO expands the controls from INITIAL or HIDDEN.
            keyCode == KeyEvent.KEYCODE_INFO && (isInitialState || isInvisibleControlOverlay) -> {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    actionHandled = true
                    viewModel.changeState(ChannelsPlayerState.EXPANDED)
                }
            }
            else -> {
                // Without a handler set, the event is left unconsumed.
                actionHandled = keyEventHandler?.onKeyEvent(keyEvent, viewModel.playingEpg.value) ?: false
            }
        }
        return actionHandled
    }

    /**
     * On release, the key is consumed only when no seek runs and the state is neither INITIAL nor
     * HIDDEN. Any other action is always consumed: with no seek, a non-live stream expands at once
     * but a live one needs a long press, and during a seek the state goes back to INITIAL.
     */
    fun handleDCenterKeyEvent(keyEvent: KeyEvent): Boolean {
        val isVideoLive = checkIfVideoIsLive()
        val isLongPress = keyEvent.isLongPress
        return if (keyEvent.action == KeyEvent.ACTION_UP) {
            if (!isStateInitial() && !isStateHidden() || isInSeek) !isInSeek else false
        } else {
            if (!isInSeek && !isVideoLive) {
                viewModel.changeState(ChannelsPlayerState.EXPANDED)
            } else if (!isInSeek && isVideoLive && isLongPress) {
                viewModel.changeState(ChannelsPlayerState.EXPANDED)
            } else if (isInSeek) {
                viewModel.changeState(ChannelsPlayerState.INITIAL)
            }
            true
        }
    }

    fun isStateInitial() = viewModel.screenState.value == ChannelsPlayerState.INITIAL

    fun isStateHidden() = viewModel.screenState.value == ChannelsPlayerState.HIDDEN

    fun getCurrentlyPlayingEpg() = viewModel.playingEpg.value

    /**
     * True while a GuidedStepSupportFragment is current in this fragment's manager.
     */
    fun getIsChooserFragmentOn(): Boolean {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fragmentManager) != null
    }

    /**
     * Called by the glue on each progress update. On a dynamic window, reaching the duration
     * starts the next EPG and skips the rest; otherwise the live, go-back, fast-forward and
     * go-to-start flags are recomputed.
     */
    internal fun onProgressChanged() {
        if (exoPlayer?.isCurrentWindowDynamic == true) {
            controlGlue?.let {
                if (it.currentPosition >= it.duration) {
                    viewModel.startNext()
                    return
                }
            }
        }
        changeLiveVideoState()
        changeGoBackState()
        changeFastForwardState()
        changeGoToStartState()
    }

    private fun changeGoBackState() {
        viewModel.setIsGoBackEnabled(isGoBackEnabled())
    }

    private fun changeFastForwardState() {
        viewModel.setIsFastForwardEnabled(isFastForwardEnabled())
    }

    private fun changeGoToStartState() {
        viewModel.setIsStartFromBeginningEnabled(isGoToStartEnabled())
    }

    /**
     * Compares server time with the moment being watched, which is the EPG start plus position,
     * both in seconds; fast forward is allowed when that moment lags by at least 60. For example,
     * start 1000 and position 120 000 ms give 1120: at server time 1200 the gap is 80 and fast
     * forward is allowed, while at 1150 it is 30 and it is not.
     */
    private fun isFastForwardEnabled(): Boolean {
        val progress = controlGlue?.let { it.currentPosition / 1000 } ?: return false

        val currentPlayedChannelTimeInterval = viewModel.playingEpg.value?.start?.let {
            progress + it
        } ?: return false

        return ServerTimeHelper.getCurrentTimeInSecconds() - currentPlayedChannelTimeInterval >= FAST_FORWARD_LIMIT
    }

    /**
     * Enabled once the glue position reaches 5000 ms.
     */
    private fun isGoToStartEnabled(): Boolean {
        val seekPos = controlGlue?.currentPosition ?: return false
        return seekPos >= TimeUnit.SECONDS.toMillis(GO_TO_START_LIMIT)
    }

    /**
     * Enabled when a previous EPG exists or the position is at least 10 s; integer division makes
     * 9999 ms count as 9, which is not enough.
     */
    private fun isGoBackEnabled(): Boolean {
        val progress = controlGlue?.let { it.currentPosition / 1000 } ?: return false
        return viewModel.prevEpg.value != null || progress >= GO_BACK_LIMIT
    }

    private fun changeLiveVideoState() {
        viewModel.setIsLive(checkIfVideoIsLive())
    }

    /**
     * Live means a dynamic window whose duration minus position is at most 18 000 ms, with
     * negative positions counted as 0. For example, duration 3 600 000 and position 3 590 000
     * leave 10 000, so the stream counts as live.
     */
    private fun checkIfVideoIsLive(): Boolean {
        if (exoPlayer == null) return false
        return exoPlayer?.isCurrentWindowDynamic == true &&
                controlGlue?.let {
                    val position = it.currentPosition.coerceAtLeast(0)
                    exoPlayer!!.duration - position <= LIVE_OFFSET_MILLIS
                } ?: false
    }

    /**
     * Refreshes the live flag right away instead of waiting for the next progress tick.
     */
    private fun playPauseEventHandler() {
        playOrPausePlayer()
        changeLiveVideoState()
    }

    /**
     * Takes the glue's isPlaying as the current state; pausing plays the pause animation and
     * resuming plays the play animation.
     */
    private fun playOrPausePlayer() {
        val glue = controlGlue ?: return
        val playWhenReady = glue.isPlaying
        if (playWhenReady) {
            glue.pause()
            playPlayPauseView.showPauseAnimation()
        } else {
            glue.play()
            playPlayPauseView.showPlayAnimation()
        }
    }

    /**
     * Needs a saved channel id and a non-zero saved EPG start, otherwise nothing is played; the
     * favourite flag passed is false.
     */
    private fun playLastShow() {
        val lastChannelId = PreferenceStorage.lastChannelId ?: return
        val epgStart = PreferenceStorage.epgStart
        if (epgStart != 0L) {
            viewModel.playChannelById(lastChannelId, false, epgStart)
        }
    }

    private fun initViewModel() {
        viewModelFactory = ChannelsPlaybackViewModelFactory(DBManager.getInstance(requireContext()), channelId, channelPosition, epgStart, isFavouriteChannel)
        // The provider is scoped to this fragment, so an existing view model is reused and the
        // factory's arguments count only when it is first created.
        viewModel = ViewModelProvider(this, viewModelFactory).get(ChannelsPlaybackViewModel::class.java)
    }

    /**
     * Clears the field first, removes the listeners added in initializePlayer, then releases; a
     * second call finds null and returns.
     */
    private fun releasePlayer() {
        val player = exoPlayer ?: return
        exoPlayer = null
        player.removeListener(onPlayerStateChangedListener)
        player.removeListener(onPlayerErrorListener)
        player.removeVideoListener(exoPlayerVideoListener)
        player.release()
    }

    private fun playUri(epg: EPG, uriString: String, pos: Long) {
        // EPG bounds are in seconds and are turned into milliseconds, so start 1000 and stop 4600
        // give 3 600 000.
        val duration = epg.stop * 1000 - epg.start * 1000
        val uri = Uri.parse(uriString)
        // A negative position uses the overload without a start position.
        if (pos < 0) {
            controlGlue?.playerAdapter?.setDataSource(uri, duration)
        } else {
            controlGlue?.playerAdapter?.setDataSource(uri, duration, pos)
        }
        val channel = viewModel.channel.value
        if (channel != null) {
            prepareChannelWallpaper(channel)
        }
        controlGlue?.playWhenPrepared()
        progressBarManager.enableProgressBar()
        // A fresh play shows INITIAL unless EXPANDED is up; a retry after an error keeps the
        // current state, and the reset below makes the next normal play show INITIAL again.
        if (viewModel.screenState.value != ChannelsPlayerState.EXPANDED && onPlayerErrorPosition < 0L) {
            viewModel.changeState(ChannelsPlayerState.INITIAL)
        }
        onPlayerErrorPosition = -1L
    }

    /**
     * Every hide pushes HIDDEN into the view model, slides the top bars out and focuses the
     * progress bar. After 350 ms it puts the row back at the collapsed offset, and it arms
     * play/pause focus for the next show.
     */
    override fun hideControlsOverlay(runAnimation: Boolean) {
        super.hideControlsOverlay(runAnimation)
        shouldFocusPlayPause = true
        topGradientHideAnimation()
        focusProgressBar()
        viewModel.changeState(ChannelsPlayerState.HIDDEN)
        handler.postDelayed({ changeFacetAlignmentOffsetByValue(bottomOffset) }, ANIMATION_DURATION)
    }

    /**
     * Moves focus to play/pause only on the first show after a hide.
     */
    override fun showControlsOverlay(runAnimation: Boolean) {
        super.showControlsOverlay(runAnimation)
        if (shouldFocusPlayPause) {
            setFocusOnPlayPause()
            shouldFocusPlayPause = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Drops a pending zap so no channel switch fires while the fragment is paused.
        channelChangeHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Slides the clock in together with the logo bar unless the clock is always on and has been
     * shown already; then only the logo bar moves.
     */
    private fun topGradientShowAnimation() {
        if (shouldAnimateTime()) {
            animateTimeAndSecondaryControlsByOffset(APPEAR_OFFSET)
        } else {
            val controls = logoAndSecondaryControls ?: return
            animateView(controls, APPEAR_OFFSET)
        }
    }

    /**
     * With the clock always on, only the logo bar slides out and the clock stays in place.
     */
    private fun topGradientHideAnimation() {
        if (!ChannelController.getIsClockAlwaysOn()) {
            animateTimeAndSecondaryControlsByOffset(DISAPPEAR_OFFSET)
        } else {
            val controls = logoAndSecondaryControls ?: return
            animateView(controls, DISAPPEAR_OFFSET)
        }
    }

    /**
     * Both views move to the same translationY, converted from dp; at density 1.5, 105 dp becomes
     * 157.5 px. If either view is missing, neither is animated.
     */
    private fun animateTimeAndSecondaryControlsByOffset(value: Float) {
        val timeView = time ?: return
        val timeAnimator = ObjectAnimator.ofFloat(timeView, View.TRANSLATION_Y,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, requireContext().resources.displayMetrics)).apply {
            duration = ANIMATION_DURATION
        }
        val controls = logoAndSecondaryControls ?: return
        val controlsAnimator = ObjectAnimator.ofFloat(controls, View.TRANSLATION_Y,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, requireContext().resources.displayMetrics)).apply {
            duration = ANIMATION_DURATION
        }
        val set = AnimatorSet()
        set.playTogether(timeAnimator, controlsAnimator)
        set.start()
    }

    private fun showTrackChooser(rendererIndex: Int, trackTypeIndex: Int) {
        // -1 means no renderer of that type exists. Otherwise the track controls lose
        // focusability, the chooser opens, and the overlay hides through the host, which pushes
        // HIDDEN.
        if (rendererIndex == -1) {
            return
        }
        removeFocusability()
        epgTrackSelection.showChooser(requireActivity(), rendererIndex, trackTypeIndex)
        controlGlue?.host?.hideControlsOverlay(true)
    }


    private fun setFocusOnPlayPause() {
        getControlsPresenter()?.resetFocusOnPlayPauseAction()
    }

    /**
     * Always true when the clock is not always on; when it is always on, only the first call
     * returns true and sets dateShown.
     */
    private fun shouldAnimateTime(): Boolean {
        if (!ChannelController.getIsClockAlwaysOn()) return true
        if (ChannelController.getIsClockAlwaysOn() && !dateShown) {
            dateShown = true
            return true
        }
        return false
    }

    private fun animateView(view: View, value: Float) {
        val a = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, requireContext().resources.displayMetrics)).apply {
            duration = ANIMATION_DURATION
        }
        a.start()
    }

    private fun rewindFixed() {
        // Less than 1 s in, rewind moves to the previous EPG. Otherwise it goes back 60 s, clamped
        // at 0: 45 000 ms gives 0 and 90 000 gives 30 000.
        val currentPosition = controlGlue?.currentPosition ?: 0
        if (currentPosition < 1000) {
            viewModel.startPrevious()
        } else {
            val newPosition = currentPosition - playerRewindFfwOffset
            controlGlue?.seekTo(if (newPosition > 0) newPosition else 0)
        }
    }

    private fun forwardFixed() {
        // Adds 60 s and clamps to the duration, so 3 580 000 in a 3 600 000 ms EPG seeks to 3 600
        // 000.
        val newPosition = (controlGlue?.currentPosition ?: 0) + playerRewindFfwOffset
        if (newPosition < (controlGlue?.duration ?: 0)) {
            controlGlue?.seekTo(newPosition)
        } else {
            controlGlue?.seekTo(controlGlue?.duration ?: 0)
        }
    }

    private fun backToStart() {
        controlGlue?.seekTo(0)
    }

    private fun goToLive() {
        val epg = viewModel.playingEpg.value ?: return
        // On the current EPG this seeks near the live edge; on a past EPG the view model switches
        // to live.
        if (epg.isCurrent) {
            moveToLivePosition(epg)
        } else {
            viewModel.startLive()
        }
    }

    private fun moveToLivePosition(epg: EPG) {
        val serverSeconds = ServerTimeHelper.getCurrentTimeInSecconds()
        // Seconds since the EPG start, in milliseconds, minus 14 000: start 1000 at server time
        // 1600 gives 600 000 − 14 000 = 586 000.
        val position = (serverSeconds - epg.start) * 1000 - TimeUnit.SECONDS.toMillis(14)
        controlGlue?.seekTo(position)
    }

    private fun getPlaybackTransportRowPresenter() =
            controlGlue?.playbackRowPresenter as? ChannelsPlaybackTransportRowPresenter

    /**
     * When isDisabled is set, the control is disabled and greyed out; otherwise it is enabled and
     * white. The name is shown in either case, and onAudioChanged does the same for the audio
     * control.
     */
    override fun onSubtitlesChanged(isDisabled: Boolean, name: String?) {
        isSubtitleDisabled = isDisabled
        subtitles?.isEnabled = !isDisabled
        val color = if (isDisabled) R.color.launcher_carousel_unselectedColor else R.color.white
        subtitleImage?.setTint(color)
        subtitlesText?.setTextColor(ContextCompat.getColor(requireContext(), color))
        subtitlesText?.text = name
    }

    override fun onAudioChanged(isDisabled: Boolean, name: String?) {
        isAudioDisabled = isDisabled
        language?.isEnabled = !isDisabled
        val color = if (isDisabled) R.color.launcher_carousel_unselectedColor else R.color.white
        languageImage?.setTint(color)
        languageText?.setTextColor(ContextCompat.getColor(requireContext(), color))
        languageText?.text = name
    }

    /**
     * Stores the chosen name on the playing channel in the database and on the server, then
     * updates the labels. For AUTO, the label comes from the current video height, so 720 shows
     * HD, and without a known height it returns before the auto text is set.
     */
    fun onVideoQualityUpdate(resolutionName: String) {
        val channelResolutionOption = resolutionName.getChannelResolution()
        viewModel.channel.value?.let {
            it.resolution = resolutionName
            DBManager.getInstance(requireActivity()).updateChannel(mapChannelModel(it))
            SettingsHelper.saveSettingsOnServer()
        }
        if (channelResolutionOption == ChannelResolution.AUTO) {
            qualityText?.apply {
                val height = exoPlayer?.videoFormat?.height ?: return
                text = getChannelResolutionBasedOnHeight(height).resolutionName
            }
            autoText?.text = resources.getString(R.string.auto)
        } else {
            // This branch is reached only when getChannelResolution parsed the part after the
            // first x as an integer, so toInt here succeeds; for 1920x1080 the format gets 1080
            // and the label is FHD.
            val videoResolutionWidth = resolutionName.split("x")
                    .getOrNull(1)
            if (videoResolutionWidth != null) {
                autoText?.text = resources.getString(R.string.resolution_format, videoResolutionWidth.toInt())
            }
            qualityText?.text = channelResolutionOption.resolutionName
        }
    }

    /**
     * Hides the keyboard and the locked view, reloads the EPG descriptions for the playing channel
     * and gives focus back to the progress bar.
     */
    private fun hidePasswordView() {
        _isLockedChannelViewVisible = false
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(lockedChannelLayout.windowToken, 0)
        lockedChannelLayout.showOrHide(false)
        viewModel.channel.value?.id?.let { viewModel.getEpgsDesc(channelId = it) }
        focusProgressBar()
    }

    private fun focusProgressBar() {
        getPlaybackTransportRowPresenter()?.focusProgressBar()
    }

    /**
     * Track controls are focusable only in EXPANDED; INITIAL and opening the chooser remove it
     * again.
     */
    private fun addFocusability() {
        quality?.isFocusable = true
        language?.isFocusable = true
        subtitles?.isFocusable = true
    }

    private fun removeFocusability() {
        subtitles?.isFocusable = false
        language?.isFocusable = false
        quality?.isFocusable = false
    }

    /**
     * Only a fragment actually found is cached; a miss is looked up again on the next call.
     */
    private fun getRowsSupportFragment(): RowsSupportFragment? {
        if (_rowsSupportFragment == null) {
            val fragment = childFragmentManager.findFragmentById(R.id.playback_controls_dock)
            _rowsSupportFragment = if (fragment is RowsSupportFragment) fragment else null
        }
        return _rowsSupportFragment
    }

    private fun getDetailsBackground(): GradientDrawable? {
        if (_detailsBackground == null) {
            // mutate gives this drawable its own state, so animating its colours leaves other
            // users of the same resource untouched.
            _detailsBackground = (getRowsSupportFragment()?.view as? ViewGroup)
                    ?.findViewById<View>(R.id.cl_channels_description)
                    ?.background
                    ?.let { it as? GradientDrawable }
                    ?.mutate() as GradientDrawable
        }
        return _detailsBackground
    }

    /**
     * Edits the first alignment definition in place and requests a layout so the row moves to the
     * new offset.
     */
    private fun changeFacetAlignmentOffsetByValue(offset: Int) {
        (getPlaybackTransportRowPresenter()
                ?.getFacet(ItemAlignmentFacet::class.java) as? ItemAlignmentFacet)
                ?.apply {
                    alignmentDefs[0].itemAlignmentOffset = offset
                    getRowsSupportFragment()?.view?.requestLayout()
                }
    }

    /**
     * Seeking within a non-current EPG is always allowed. During a seek, the glue's seekPosition
     * must be below the last seek provider position; with no positions, seeking is refused.
     */
    private fun canSeekForward(): Boolean {
        val player = exoPlayer ?: return false
        val playerGlue = controlGlue ?: return false

        playerGlue.inSeekEpg?.let {
            if (!it.isCurrent) return true
        }

        val seekPosition: Long
        val lastPosition: Long

        if (isInSeek) {
            val positions = playerGlue.seekProvider.seekPositions ?: return false
            if (positions.isEmpty()) return false
            lastPosition = positions[positions.size - 1]
            seekPosition = playerGlue.seekPosition
        } else {
            val duration = player.duration
            // Last seekable position, rounded down to a 10 second step
            lastPosition = 10000L * ((duration - 10000L) / 10000L)
            seekPosition = playerGlue.currentPosition
        }

        return seekPosition < lastPosition
    }

    /**
     * While the subscription view shows, overlay toggling is off and onVideoFragmentKeyEvent lets
     * only channel keys through.
     */
    private fun setSubscriptionVisibility(visible: Boolean) {
        _isNoSubscriptionViewVisible = visible
        setShowOrHideControlsOverlayOnUserInteraction(!visible)
        subscriptionCustomView.showOrHide(visible)
    }

    /**
     * Both views are inflated without attaching and are inserted at the index given by
     * onCreateView.
     */
    private fun initChannelLogoView(root: ViewGroup, position: Int) {
        channelLogoView = LayoutInflater.from(activity as? Context)
                .inflate(R.layout.view_channel_wallpaper_logo, root, false) as ImageView
        root.addView(channelLogoView, position)
    }

    private fun initWallpaperView(root: ViewGroup, position: Int) {
        staticChannelWallpaperView = LayoutInflater.from(activity as? Context)
                .inflate(R.layout.view_channel_wallpaper, root, false) as ImageView
        root.addView(staticChannelWallpaperView, position)
    }

    /**
     * A poster URL shows the wallpaper and disables video rendering; without one, video is
     * re-enabled and the covers are removed on the first rendered frame.
     */
    private fun prepareChannelWallpaper(channelItem: ChannelItem) {
        channelItem.getPosterUrl()?.let {
            showChannelWallpaperView(it)
        } ?: hideWallpaperIfItsNeeded()
    }

    /**
     * Re-enables only the first video renderer, and only if it is disabled, then arms
     * hideSurfaceViewCover.
     */
    private fun hideWallpaperIfItsNeeded() {
        exoPlayer?.let {
            for (i in 0 until it.rendererCount) {
                if (it.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    exoPlayerDefaultTrackSelector ?: break
                    val selector = exoPlayerDefaultTrackSelector!!.parameters
                    if (selector.getRendererDisabled(i)) {
                        exoPlayerDefaultTrackSelector?.apply {
                            setParameters(parameters
                                    .buildUpon()
                                    .setRendererDisabled(i, false))
                        }
                    }
                    break
                }
            }
        }
        hideSurfaceViewCover = true
    }

    /**
     * Disables the first video renderer so no video is drawn under the static wallpaper and logo.
     */
    private fun showChannelWallpaperView(url: String) {
        staticChannelWallpaperView?.apply {
            exoPlayer?.let {
                for (i in 0 until it.rendererCount) {
                    if (it.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        exoPlayerDefaultTrackSelector ?: break
                        exoPlayerDefaultTrackSelector?.apply {
                            setParameters(parameters
                                    .buildUpon()
                                    .setRendererDisabled(i, true))
                        }
                        break
                    }
                }
            }
            Glide.with(this@ChannelsPlaybackFragment).load(url).into(this)
            visibility = View.VISIBLE
            channelLogoView?.apply {
                val channel = viewModel.channel.value
                ThumbnailLoadingHelper.loadBigCenterLogo(this, channel?.images)
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * On a 1920×1080 real display whose density is not 240 dpi, returns a context built from a
     * default configuration with density set to 240; otherwise returns the fragment's own context.
     */
    private fun createHdpiContext(): Context {
        val context = requireContext()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics);
        if (metrics.widthPixels == 1920 && metrics.heightPixels == 1080 && metrics.densityDpi != 240) {
            val configuration: Configuration = Configuration()
            configuration.setToDefaults();
            val overrideConfiguration: Configuration = Configuration()
            overrideConfiguration.densityDpi = 240;
            configuration.updateFrom(overrideConfiguration);
            return context.createConfigurationContext(configuration);
        }
        return context
    }

    /**
     * Channel targeted by the zap in progress, or null. Repeated presses step from it rather than
     * from the playing channel.
     */
    private var currentZapChannel: ChannelItem? = null
    private val channelChangeHandler = Handler(Looper.getMainLooper())
    /**
     * Runs 350 ms after the last zap key: it re-enables overlay toggling unless the locked view
     * shows, plays the target with start -1 when it has an id, and clears the target.
     */
    private val channelChangeRunnable = Runnable {
        val isLockedView = isLockedChannelViewVisible
        if (!isLockedView) {
            setShowOrHideControlsOverlayOnUserInteraction(true)
        }
        currentZapChannel?.id?.also {
            if (it.isNotEmpty()) {
                viewModel.playChannelById(it, currentZapChannel is FavoriteChannelItem, -1L)
            }
        }
        currentZapChannel = null
    }

    /**
     * Enters ZAPPING, picks the neighbouring channel, updates logo and number at once and restarts
     * the 350 ms wait, so rapid presses play only the last channel. A null neighbour leaves any
     * pending wait untouched.
     */
    private fun onChannelChange(next: Boolean) {
        viewModel.changeState(ChannelsPlayerState.ZAPPING)
        val channelNextOrPrevious = changeChanelByOffset(if (next) NEXT_CHANNEL_OFFSET else PREVIOUS_CHANNEL_OFFSET)
        currentZapChannel = channelNextOrPrevious
        currentZapChannel?.also {
            ThumbnailLoadingHelper.loadLeftLogo(channelLogo, it.images)
            channelNumber.text = it.channelNumber.toString()
            channelChangeHandler.also { handler ->
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(channelChangeRunnable, ANIMATION_DURATION)
            }
        }
    }

    private fun onChannelUp() {
        onChannelChange(true)
    }

    private fun onChannelDown() {
        onChannelChange(false)
    }

    /**
     * Wraps around the visible list: with 10 channels, index 9 + 1 becomes 0 and index 0 − 1
     * becomes 9. An empty list gives null.
     */
    private fun changeChanelByOffset(offset: Int): ChannelItem? {
        val currentlySeen = currentZapChannel ?: viewModel.channel.value ?: return null
        val targetChannelIndex = ChannelController.getChannelIndexByID(currentlySeen, ChannelController.getAllVisibleChannels()) + offset
        val correctChannelIndex = when {
            targetChannelIndex >= ChannelController.getAllVisibleChannels().size -> 0
            targetChannelIndex < 0 -> ChannelController.getAllVisibleChannels().size - 1
            else -> targetChannelIndex
        }
        return ChannelController.getAllVisibleChannels().getOrNull(correctChannelIndex)
    }

    fun play(channelId: String, isFavorite: Boolean, start: Long, position: Long) {
        viewModel.playChannelById(channelId, isFavorite, start, position)
    }

    companion object {
        /**
         * Used for slide animations, delayed clean-ups and the zap debounce alike.
         */
        const val ANIMATION_DURATION = 350L
        const val NEXT_CHANNEL_OFFSET = 1
        const val PREVIOUS_CHANNEL_OFFSET = -1
        /**
         * 18 000 ms; the const it reads is inlined, so its later declaration does not matter.
         */
        val LIVE_OFFSET_MILLIS = TimeUnit.SECONDS.toMillis(LIVE_OFFSET_SECONDS)
        private const val LIVE_OFFSET_SECONDS = 18L
        /**
         * Translations in dp for sliding the top bars in and out.
         */
        const val APPEAR_OFFSET = 105f
        const val DISAPPEAR_OFFSET = -105f
        /**
         * Thresholds in seconds for go-back, go-to-start and fast-forward, respectively.
         */
        const val GO_BACK_LIMIT = 10
        const val GO_TO_START_LIMIT = 5L
        const val FAST_FORWARD_LIMIT = 60
    }

    /**
     * Exposes the password field's key listener so the fragment can catch channel keys while the
     * field has focus.
     */
    class LockedChannelLayout(context: Context) : BaseLockedChannelLayout(context) {

        fun setPasswordViewOnKeyListener(onKeyListener: View.OnKeyListener) {
            findViewById<View>(R.id.password_field_et).setOnKeyListener(onKeyListener)
        }
    }
}
