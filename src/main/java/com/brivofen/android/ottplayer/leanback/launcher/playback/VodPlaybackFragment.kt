/*
 * Plays an HLS video-on-demand stream with ExoPlayer inside a Leanback video fragment, connecting
 * the player to a VodControlGlue through LeanbackPlayerAdapter. initializePlayer creates the
 * player and glue when the view is created, and again in onStart after onStop has released them.
 * The stream is prepared only when the prepare action or an episode selection calls
 * changeStateAndPrepareStream; after the fade duration that call swaps the primary actions for the
 * playback set. A COLLAPSED/EXPANDED LiveData state, shared with the glue's description
 * presenters, is flipped by animator sets that slide the controls row alignment and fade the
 * details gradient. A key intercept listener turns double D-pad presses into expand or collapse,
 * handles back, and routes seek keys while the overlay is hidden.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_F11
import android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
import android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS
import android.view.KeyEvent.KEYCODE_MEDIA_REWIND
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper
import com.brivofen.android.ottplayer.leanback.LeanbackPlayerAdapter
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.AudioAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.BackToStartAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.FastForwardAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.RewindAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.SubtitlesAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodPlaybackTransportRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodPlayerActionsPresenter
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.utils.setVisibilityAnimated

import java.util.concurrent.TimeUnit

private const val NO_TRACKS_INCLUDED = -1

/**
 * Handles video playback with media controls.
 */
class VodPlaybackFragment : VideoSupportFragment(), TrackInfoUpdate {

    /**
     * The slide animators move the controls row alignment offset between its collapsed and
     * expanded values, and the background animators fade the details gradient. Each AnimatorSet
     * plays one slide and one background animator together. All six are assigned in onCreate.
     */
    private lateinit var expandDetailsSlideAnimator: ValueAnimator
    private lateinit var collapseDetailsSlideAnimator: ValueAnimator
    private lateinit var expandDetailsBackgroundAnimator: ValueAnimator
    private lateinit var collapseDetailsBackgroundAnimator: ValueAnimator
    private lateinit var expandDetailsAnimator: AnimatorSet
    private lateinit var collapseDetailsAnimator: AnimatorSet

    /**
     * Read from the activity intent in onCreate. Its epgs list must not be empty, because
     * getEpgVodId and getDuration fall back to index 0.
     */
    private lateinit var epgvod: EPGVOD
    /**
     * Set when an episode is selected; while it is null, the first episode is played.
     */
    private var contentId: String? = null
    /**
     * These pixel sizes are loaded in onCreate before the animators are built, because the
     * animator ranges are computed from them.
     */
    private var collapsedOffset = 0
    private var expandedOffset = 0
    private var paddingBottom = 0
    /**
     * 60 seconds in milliseconds (60000), the step used by rewindFixed and forwardFixed.
     */
    private val playerRewindFfwOffset = TimeUnit.SECONDS.toMillis(60)

    /**
     * Passed to the HTTP data source factory as its bandwidth meter.
     */
    private val bandwidthMeter = DefaultBandwidthMeter()

    /**
     * Starts as COLLAPSED. Afterwards only the slide animator's start listener changes it.
     */
    private val _vodViewState = MutableLiveData<VodViewState>().apply {
        value = VodViewState.COLLAPSED
    }
    /**
     * Read-only view handed to the glue and its description presenters.
     */
    private val vodViewState: LiveData<VodViewState> = _vodViewState

    // region Views
    private var exoPlayerView: PlayerView? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var controlGlue: VodControlGlue? = null
    private var coverImageView: ImageView? = null

    private var _rowsSupportFragment: RowsSupportFragment? = null
    /**
     * Looked up lazily in the child fragment manager by the controls dock id. It is cached once a
     * lookup returns non-null.
     */
    private fun getRowsSupportFragment(): RowsSupportFragment? {
        return _rowsSupportFragment ?: run {
            _rowsSupportFragment = (childFragmentManager.findFragmentById(R.id.playback_controls_dock)) as? RowsSupportFragment
            _rowsSupportFragment
        }
    }

    private var _detailsBackground: GradientDrawable? = null
    /**
     * Takes the background of whichever details view exists, series id first and then movie id.
     * mutate() keeps color changes from reaching other users of the same drawable. The result is
     * cached after the first lookup.
     */
    private fun getDetailsBackground(): GradientDrawable? {
        return _detailsBackground ?: run {
            _detailsBackground = ((getRowsSupportFragment()?.view as? ViewGroup)?.run {
                (findViewById<View?>(R.id.vod_details_description_series)
                    ?: findViewById(R.id.vod_details_description_movies))
                    ?.background as? GradientDrawable
            })?.mutate() as GradientDrawable
            _detailsBackground
        }
    }
    // endregion

    // region Stream Managers
    private var epgTrackSelection: EpgTrackSelection? = null
    private lateinit var mediaSourceFactory: HlsMediaSource.Factory
    // endregion

    // region Requests / Listeners
    private var upNavigationRequested = false
    /**
     * Each navigation flag marks a first D-pad press; a second press in the same direction toggles
     * the details state.
     */
    private var downNavigationRequested = false
    /**
     * Set by a seek key while the overlay is hidden, and cleared whenever the overlay hides.
     */
    private var seekRequested = false
    /**
     * Makes the delayed track refresh and focus move run once per stream. It is reset when an
     * episode is selected.
     */
    private var trackInitiallyUpdated = false
    /**
     * Set on every hide, so the next show moves focus back to play/pause unless that show came
     * from a seek key.
     */
    private var shouldMoveFocusToPlayPause = false
    // endregion

    // region Handlers
    private val handler = Handler(Looper.getMainLooper())
    // endregion

    // region Animators
    private val detailsSlideAnimatorUpdateListener = ValueAnimator.AnimatorUpdateListener { animation ->
        val offset = animation.animatedValue as Int
        (controlGlue?.playbackRowPresenter
            ?.getFacet(ItemAlignmentFacet::class.java) as? ItemAlignmentFacet)
            ?.let { facet ->
                facet.alignmentDefs[0].itemAlignmentOffset = offset
                // Changing the facet value alone does not move the row; a relayout on each frame
                // applies the new alignment.
                getRowsSupportFragment()?.view?.requestLayout()
            }
    }

    /**
     * The state is flipped when the animation starts, not when it ends, so a toggle during a
     * running animation already sees the target state. Auto-hide is turned off while expanded and
     * restored on collapse only if the glue is prepared.
     */
    private val detailsSlideAnimatorListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
            if (vodViewState.value == VodViewState.COLLAPSED) {
                controlGlue?.host?.setControlsOverlayAutoHideEnabled(false)
                _vodViewState.value = VodViewState.EXPANDED
            } else {
                controlGlue?.host?.setControlsOverlayAutoHideEnabled(controlGlue?.isPrepared == true)
                _vodViewState.value = VodViewState.COLLAPSED
            }
        }
    }

    /**
     * Each frame rebuilds the three gradient colors from the named holders. The names must match
     * those set in initializeDetailsExpandCollapseAnimator.
     */
    private val detailsBackgroundAnimatorUpdateListener = ValueAnimator.AnimatorUpdateListener { animation ->
        getDetailsBackground()?.colors = intArrayOf(
            animation.getAnimatedValue("startColor") as Int,
            animation.getAnimatedValue("centerColor") as Int,
            animation.getAnimatedValue("endColor") as Int
        )
    }

    /**
     * Filled in initializeDetailsExpandCollapseAnimator with start, center and end color holders
     * running from collapsed to expanded colors. The collapse array holds the same colors in the
     * opposite direction.
     */
    private val expandDetailsBackgroundAnimatorProperties = arrayOfNulls<PropertyValuesHolder>(3)

    private val collapseDetailsBackgroundAnimatorProperties = arrayOfNulls<PropertyValuesHolder>(3)
    // endregion

    private val onActionClickedListener = OnActionClickedListener { action ->
        when (action.id) {
            // action.id is the id each action class assigns.
            R.id.vod_playback_control_seasons_action.toLong() -> expandOrCollapseState()
            R.id.vod_playback_control_prepare_action.toLong() -> changeStateAndPrepareStream()
            R.id.vod_playback_control_subtitles_action.toLong() -> openSubtitlesMenu()
            R.id.vod_playback_control_audio_action.toLong() -> openAudioMenu()
            // Seeks to zero; playFromStart's Boolean result matters only to the key handler.
            R.id.vod_playback_control_back_to_start_action.toLong() -> playFromStart()
            R.id.vod_playback_control_rewind_action.toLong() -> rewindFixed()
            R.id.vod_playback_control_ffw_action.toLong() -> forwardFixed()
        }
    }

    /**
     * Called when an episode is chosen. It switches contentId, lets the one-time track refresh run
     * again, toggles the details panel, and prepares the new stream.
     */
    private val epgReloadListener = object : EpgReloadListener {
        override fun onEpgSelected(epg: EPGVOD) {
            contentId = epg.contentId
            trackInitiallyUpdated = false
            expandOrCollapseState()
            changeStateAndPrepareStream()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity must carry an EPGVOD under this key; a missing extra throws here.
        epgvod = requireActivity().intent.getParcelableExtra<Parcelable>("key-content-epg")!! as EPGVOD

        collapsedOffset = resources.getDimensionPixelSize(R.dimen.bbox_vod_playback_controls_alignment_offset_collapsed)
        expandedOffset = resources.getDimensionPixelSize(R.dimen.bbox_vod_playback_controls_alignment_offset_expanded)
        paddingBottom = resources.getDimensionPixelSize(R.dimen.lb_playback_controls_padding_bottom)
        // The animators are built after the offsets are loaded, because their ranges depend on
        // them.
        initializeDetailsExpandCollapseAnimator()
        // The bearer token is read once, when this factory is built, and every later media source
        // uses it.
        mediaSourceFactory = HlsMediaSource.Factory(createDataSourceFactory(bandwidthMeter = bandwidthMeter))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val rootView = view as? ViewGroup ?: return view
        // This cover image stays visible until the stream is prepared.
        coverImageView = inflater.inflate(R.layout.layout_vod_image_cover_view, rootView, false) as? ImageView

        val playerView =
            inflater.inflate(R.layout.exo_player_surface_type_none_view, rootView, false) as PlayerView
        exoPlayerView = playerView

        rootView.let { root ->
            val backgroundIndex = root.indexOfChild(surfaceView)
            playerView.apply {
                // The built-in controller is turned off so the Leanback overlay is the only
                // control UI, and a shutter color of 0 is fully transparent.
                useController = false
                setShutterBackgroundColor(0)
                root.addView(this, backgroundIndex + 1)
            }
            root.addView(coverImageView, backgroundIndex + 3)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializePlayer()
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the player released in onStop. The view check keeps it from running before
        // onCreateView.
        if (exoPlayer == null && view != null) {
            initializePlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        progressBarManager.hide()
    }

    override fun onStop() {
        super.onStop()
        // The player is released on every stop, and onStart creates a new one.
        releasePlayer()
    }

    override fun onDestroyView() {
        (controlGlue?.playbackRowPresenter as? PlaybackTransportRowPresenter)?.let {
            it.onActionClickedListener = null
        }

        exoPlayerView = null
        // Drops pending delayed tasks, such as the track refresh and the action swap, that would
        // otherwise run after the view is destroyed.
        handler.removeCallbacksAndMessages(null)

        super.onDestroyView()
    }

    override fun onSubtitlesChanged(isDisabled: Boolean, name: String?) {
        // A null track name is passed as an empty string.
        getControlsPresenter()?.updateSubtitles(isDisabled, name.orEmpty())
    }

    override fun onAudioChanged(isDisabled: Boolean, name: String?) {
        getControlsPresenter()?.updateAudio(isDisabled, name.orEmpty())
    }

    override fun showControlsOverlay(runAnimation: Boolean) {
        // Focus returns to play/pause on the first show after a hide, except when that show came
        // from a seek key, which keeps focus on the progress bar.
        if (shouldMoveFocusToPlayPause && seekRequested.not()) {
            moveFocusToPlayPause()
            shouldMoveFocusToPlayPause = false
        }
        super.showControlsOverlay(runAnimation)
    }

    override fun hideControlsOverlay(runAnimation: Boolean) {
        super.hideControlsOverlay(runAnimation)
        shouldMoveFocusToPlayPause = true
        seekRequested = false
        // Hiding the overlay also collapses the details panel, so it always reopens collapsed.
        if (vodViewState.value == VodViewState.EXPANDED) {
            expandOrCollapseState()
        }
    }

    private fun resetState() {
        // Runs after playback completes. It stops with reset, releases the player, collapses the
        // details and builds a fresh player and glue. The new glue's stream is not prepared until
        // the prepare action is used again.
        exoPlayer?.stop(true)
        releasePlayer()
        if (vodViewState.value == VodViewState.EXPANDED) {
            expandOrCollapseState()
        }
        initializePlayer()
        progressBarManager.hide()
    }

    private fun moveFocusToPlayPause() {
        getControlsPresenter()?.resetFocusOnPlayPauseAction()
    }

    private fun getControlsPresenter(): VodPlayerActionsPresenter? {
        return controlGlue?.run {
            // The actions presenter is taken to be the first presenter of the adapter's selector.
            // The result is null when the glue, row or adapter is missing, or when the type does
            // not match.
            controlsRow?.primaryActionsAdapter?.presenterSelector?.presenters?.firstOrNull()
        } as? VodPlayerActionsPresenter
    }

    private fun getPlaybackTransportRowPresenter(): VodPlaybackTransportRowPresenter? {
        return controlGlue?.run {
            playbackRowPresenter
        } as? VodPlaybackTransportRowPresenter
    }

    private fun initializePlayer() {
        // Returns without building anything while the fragment is detached.
        val context = context ?: return
        run {
            coverImageView?.run {
                // Loads the wallpaper, or shows the fallback drawable when there is none.
                epgvod.wallpaper?.let {
                    ThumbnailLoadingHelper.loadThumbnail(this, it, R.drawable.no_info_wallpapper)
                } ?: setImageResource(R.drawable.no_info_wallpapper)
            }
        }
        val trackSelectionFactory: ExoTrackSelection.Factory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        // The track selection receives this fragment as its TrackInfoUpdate, which is how
        // onAudioChanged and onSubtitlesChanged get called.
        epgTrackSelection = EpgTrackSelection(trackSelector, this, resources)

        // Initialize the player
        val player = SimpleExoPlayer.Builder(requireContext()).apply { setTrackSelector(trackSelector) }.build().apply {
            // Video is drawn on the fragment's own surface; the PlayerView contributes only its
            // subtitle view.
            setVideoSurfaceView(surfaceView)
            exoPlayerView?.run {
                subtitleView?.let { addTextOutput(it) }
            }
        }
        exoPlayer = player

        // Initialize the playback connector.
        val leanbackPlayerAdapter = LeanbackPlayerAdapter(context, player, UPDATE_PERIOD.toInt())
        controlGlue = VodControlGlue(context, leanbackPlayerAdapter, epgvod, childFragmentManager, vodViewState, epgReloadListener)

        // Attach the glue to a VideoSupportFragmentGlueHost.
        val glueHost = VideoSupportFragmentGlueHost(this@VodPlaybackFragment)
        // No background is drawn behind the controls overlay.
        this@VodPlaybackFragment.backgroundType = BG_NONE
        glueHost.setControlsOverlayAutoHideEnabled(true)
        controlGlue?.run {
            this.host = glueHost
            // Playback starts automatically as soon as prepareStream has prepared the player.
            playWhenPrepared()

            // Every key goes through onVideoFragmentKeyEvent first; returning true consumes the
            // key.
            host?.setOnKeyInterceptListener { _, _, event ->
                onVideoFragmentKeyEvent(event)
            }
            getPlaybackTransportRowPresenter()?.let {
                it.onActionClickedListener = onActionClickedListener
            }
            // Align the controls row on the progress bar
            (playbackRowPresenter as VodPlaybackTransportRowPresenter).setFacet(
                ItemAlignmentFacet::class.java,
                ItemAlignmentFacet().apply {
                    alignmentDefs = arrayOf<ItemAlignmentFacet.ItemAlignmentDef>(
                        ItemAlignmentFacet.ItemAlignmentDef().apply {
                            itemAlignmentViewId = R.id.playback_progress
                            // The collapsed offset minus the bottom padding matches where the
                            // expand slide starts and where the collapse slide ends.
                            itemAlignmentOffset = collapsedOffset - paddingBottom
                            // -1f disables percent alignment, so only the pixel offset applies.
                            itemAlignmentOffsetPercent = -1f
                        }
                    )
                })

            addPlayerCallback(object : PlaybackGlue.PlayerCallback() {
                override fun onPlayCompleted(glue: PlaybackGlue) {
                    super.onPlayCompleted(glue)
                    resetState()
                }

                override fun onPlayStateChanged(glue: PlaybackGlue) {
                    // The overlay auto-hides only while prepared, so the controls stay visible on
                    // the not-yet-started screen.
                    controlGlue?.setControlsOverlayAutoHideEnabled(glue.isPrepared)
                    val (imageVisibility, animation) = if (glue.isPrepared) {
                        Pair(View.GONE, R.animator.vod_fade_out)
                    } else {
                        Pair(View.VISIBLE, R.animator.vod_fade_in)
                    }
                    coverImageView?.setVisibilityAnimated(imageVisibility, animation)
                    // One second later, if the overlay is showing and the first refresh has not
                    // run, this refreshes the track labels and focuses play/pause. If the overlay
                    // is hidden at that moment, a later state change tries again.
                    handler.postDelayed({
                        if (controlGlue?.run { host?.isControlsOverlayVisible == true } == true && !trackInitiallyUpdated) {
                            epgTrackSelection?.updateCurrentTrackInfo()
                            moveFocusToPlayPause()
                            trackInitiallyUpdated = true
                        }
                    }, TimeUnit.SECONDS.toMillis(1))
                }
            })
        }
    }

    private fun onVideoFragmentKeyEvent(keyEvent: KeyEvent) : Boolean {
        val isComingSoon = controlGlue?.isComingSoon == true
        val isOverlayHidden = controlGlue?.host?.isControlsOverlayVisible?.not() == true
        val keyCode = keyEvent.keyCode
        val isControlFocused = getPlaybackTransportRowPresenter()?.areControlsFocused() == true
        val isCollapsed = vodViewState.value == VodViewState.COLLAPSED

        // While collapsed, the first DOWN with the controls focused (or on a coming-soon item) is
        // swallowed and only arms the flag; the second DOWN expands. For example, DOWN then DOWN
        // expands, and the pending UP flag is cleared either way.
        if (keyCode == KEYCODE_DPAD_DOWN && (isComingSoon || isControlFocused) && isCollapsed) {
            downNavigationRequested = if (downNavigationRequested) {
                expandOrCollapseState()
                false
            } else {
                true
            }
            upNavigationRequested = false
            return true
        } else if (keyCode == KEYCODE_DPAD_DOWN && !isControlFocused) {
            upNavigationRequested = false
        } else if (keyCode == KEYCODE_DPAD_UP && (isComingSoon || isControlFocused) && !isCollapsed) {
            upNavigationRequested = if (upNavigationRequested) {
                expandOrCollapseState()
                false
            } else {
                true
            }
            return true
        } else if (keyCode == KEYCODE_DPAD_UP && !isControlFocused) {
            downNavigationRequested = false
        } else if (keyCode == KEYCODE_BACK && shouldHideControls()) {
            controlGlue?.host?.hideControlsOverlay(true)
            return true
        } else if (keyCode == KEYCODE_BACK && shouldExitVod()) {
            activity?.finish()
            return true
        } else if ((keyCode == KEYCODE_MEDIA_PREVIOUS || keyCode == KEYCODE_F11) && isOverlayHidden) {
            // Previous-track and F11 restart playback, but only while the overlay is hidden.
            return playFromStart()
        } else if ((keyCode == KEYCODE_DPAD_LEFT || keyCode == KEYCODE_MEDIA_REWIND) && isOverlayHidden) {
            // Seek keys move focus to the progress bar but return false, so the default handling
            // still receives the key.
            return handleSeekRequest()
        } else if ((keyCode == KEYCODE_DPAD_RIGHT || keyCode == KEYCODE_MEDIA_FAST_FORWARD) && isOverlayHidden) {
            return handleSeekRequest()
        }
        return false
    }

    private fun handleSeekRequest(): Boolean {
        seekRequested = true
        getPlaybackTransportRowPresenter()?.requestProgressBarFocus()
        return false
    }

    private fun shouldExitVod(): Boolean {
        // Comparing with false means a missing glue never exits: null == false is false.
        return _vodViewState.value == VodViewState.COLLAPSED && controlGlue?.isPrepared == false
    }

    private fun shouldHideControls(): Boolean {
        return controlGlue?.run { host?.isControlsOverlayVisible } == true && controlGlue?.isPrepared == true
    }

    private fun releasePlayer() {
        // The field is cleared before release so no other call reaches a released player.
        val exoPlayerRelease = exoPlayer ?: return
        exoPlayer = null
        exoPlayerRelease.release()
    }

    private fun createDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter): DefaultDataSourceFactory {
        val httpDataSourceFactory =
            DefaultHttpDataSourceFactory(
                Util.getUserAgent(requireContext(), "MediaHub"),
                bandwidthMeter
            )
        // The token is read once, when this factory is created.
        val authToken = "Bearer ${AuthenticationManager.getInstance().loginData.accessToken}"
        httpDataSourceFactory.defaultRequestProperties.set("Authorization", authToken)
        return DefaultDataSourceFactory(requireContext(), null, httpDataSourceFactory)
    }

    /**
     * Any running animation in the other direction is ended first so the two sets never drive the
     * offset at the same time. The direction follows the current state, which the slide listener
     * flips at start.
     */
    private fun expandOrCollapseState() {
        if (vodViewState.value == VodViewState.COLLAPSED) {
            if (collapseDetailsAnimator.isRunning) {
                collapseDetailsAnimator.end()
            }
            expandDetailsAnimator.start()
        } else {
            if (expandDetailsAnimator.isRunning) {
                expandDetailsAnimator.end()
            }
            collapseDetailsAnimator.start()
        }
    }

    /**
     * Prepares the stream at once. After the fade-duration delay it replaces the primary actions
     * with subtitles, audio, back to start, rewind, play/pause and fast forward, in that order.
     * The delayed task does nothing if the fragment is detached or the row has no adapter.
     */
    private fun changeStateAndPrepareStream() {
        prepareStream()
        val delay =
            requireContext().resources.getInteger(R.integer.bbox_vod_fade_animation_duration)
                .toLong()
        handler.postDelayed({
            if (context == null) return@postDelayed
            val actionAdapter =
                controlGlue
                    ?.run { controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter }
                    ?: return@postDelayed
            with(actionAdapter) {
                clear()
                add(SubtitlesAction(requireContext()))
                add(AudioAction(requireContext()))
                add(BackToStartAction(requireContext()))
                add(RewindAction(requireContext()))
                add(controlGlue?.playPauseAction)
                add(FastForwardAction(requireContext()))
            }
        }, delay)
    }

    private fun prepareStream() {
        val streamUrl = Uri.parse(
            "https://play.media-portal.example/v1/playlists/vod/${getEpgVodId()}/playlist.m3u8?notoken=1"
        )
        // The playlist and the thumbnail base URL are built from the same episode id.
        val mediaSource = mediaSourceFactory.createMediaSource(streamUrl)

        val url = "https://play.media-portal.example/v1/tumblrs/vod/${getEpgVodId()}"
        val duration = getDuration()
        // With PREVIEW_IMAGES_INTERVAL = 10, the seek provider builds one position per 10 units of
        // the episode duration.
        controlGlue?.seekProvider = VodPlaybackSeekDataProviderImpl(
            this, url, PREVIEW_IMAGES_INTERVAL, duration
        )
        exoPlayer?.prepare(mediaSource)
    }

    /**
     * Picks the episode whose contentId matches, falling back to the first episode when contentId
     * is null or unmatched. An empty epgs list throws.
     */
    private fun getEpgVodId() : String {
        return epgvod.epgs.firstOrNull { epg ->
            epg.contentId == contentId
        }?.id ?: epgvod.epgs[0].id
    }

    private fun getDuration(): Long {
        return epgvod.epgs.firstOrNull { epg ->
            epg.contentId == contentId
        }?.duration ?: epgvod.epgs[0].duration
    }

    private fun playFromStart(): Boolean {
        controlGlue?.seekTo(0)
        return true
    }

    private fun rewindFixed() {
        // The position defaults to 0 without a glue. For example, at 90000 ms a rewind seeks to
        // 30000 ms.
        val position = controlGlue?.currentPosition ?: 0
        controlGlue?.seekTo(position - playerRewindFfwOffset)
    }

    private fun forwardFixed() {
        val position = controlGlue?.currentPosition ?: 0
        controlGlue?.seekTo(position + playerRewindFfwOffset)
    }

    private fun openSubtitlesMenu() {
        showTrackChooser(getTrackGroupCode(C.TRACK_TYPE_TEXT), C.TRACK_TYPE_TEXT)
    }

    private fun openAudioMenu() {
        showTrackChooser(getTrackGroupCode(C.TRACK_TYPE_AUDIO), C.TRACK_TYPE_AUDIO)
    }

    private fun showTrackChooser(rendererIndex: Int, trackTypeIndex: Int) {
        // -1 means no renderer of that type exists, so no chooser is shown.
        if (rendererIndex == -1) {
            return
        }
        epgTrackSelection?.showChooser(requireActivity(), rendererIndex, trackTypeIndex)
        // The controls overlay is hidden once the chooser has been opened.
        controlGlue?.host?.hideControlsOverlay(true)
    }

    /**
     * Returns the index of the first renderer with the given type, or -1 when there is no player
     * or no such renderer.
     */
    private fun getTrackGroupCode(typeConstant: Int): Int {
        return exoPlayer?.let { player ->
            for (i in 0 until player.rendererCount) {
                if (player.getRendererType(i) == typeConstant) {
                    return i
                }
            }
            -1
        } ?: -1
    }

    private fun initializeDetailsExpandCollapseAnimator() {
        // The slide runs between the collapsed and expanded offsets, both reduced by the bottom
        // padding. For example, with collapsed 100, expanded 300 and padding 20, expanding goes
        // from 80 to 280.
        expandDetailsSlideAnimator = ValueAnimator.ofInt(
            -paddingBottom + collapsedOffset, -paddingBottom + expandedOffset)
            .apply {
                duration = resources.getInteger(
                    R.integer.bbox_vod_fade_animation_duration)
                    .toLong()
                addUpdateListener(detailsSlideAnimatorUpdateListener)
                addListener(detailsSlideAnimatorListener)
            }

        collapseDetailsSlideAnimator = ValueAnimator.ofInt(
            -paddingBottom + expandedOffset, -paddingBottom + collapsedOffset)
            .apply {
                duration = resources.getInteger(
                    R.integer.bbox_vod_fade_animation_duration)
                    .toLong()
                addUpdateListener(detailsSlideAnimatorUpdateListener)
                addListener(detailsSlideAnimatorListener)
            }

        val evaluator = ArgbEvaluator()
        expandDetailsBackgroundAnimatorProperties[0] = PropertyValuesHolder
            .ofInt("startColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_start_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_start_color))
            .apply { setEvaluator(evaluator) }
        expandDetailsBackgroundAnimatorProperties[1] = PropertyValuesHolder
            .ofInt("centerColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_center_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_center_color))
            .apply { setEvaluator(evaluator) }
        expandDetailsBackgroundAnimatorProperties[2] = PropertyValuesHolder
            .ofInt("endColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_end_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_end_color))
            .apply { setEvaluator(evaluator) }

        collapseDetailsBackgroundAnimatorProperties[0] = PropertyValuesHolder
            .ofInt("startColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_start_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_start_color))
            .apply { setEvaluator(evaluator) }
        collapseDetailsBackgroundAnimatorProperties[1] = PropertyValuesHolder
            .ofInt("centerColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_center_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_center_color))
            .apply { setEvaluator(evaluator) }
        collapseDetailsBackgroundAnimatorProperties[2] = PropertyValuesHolder
            .ofInt("endColor",
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_expanded_gradient_end_color),
                ContextCompat.getColor(
                    requireContext(), R.color.bbox_vod_details_collapsed_gradient_end_color))
            .apply { setEvaluator(evaluator) }

        expandDetailsBackgroundAnimator = ValueAnimator.ofPropertyValuesHolder(
            *expandDetailsBackgroundAnimatorProperties.copyOf())
            .apply {
                // The expand fade runs for twice the slide duration, and the collapse fade for 66
                // percent of it. With a 300 ms slide that gives 600 ms and 198 ms. Each set stays
                // running until its longer child finishes.
                duration = expandDetailsSlideAnimator.duration * 2
                addUpdateListener(detailsBackgroundAnimatorUpdateListener)
            }

        collapseDetailsBackgroundAnimator = ValueAnimator.ofPropertyValuesHolder(
            *collapseDetailsBackgroundAnimatorProperties.copyOf())
            .apply {
                duration = expandDetailsSlideAnimator.duration * 66 / 100
                addUpdateListener(detailsBackgroundAnimatorUpdateListener)
            }

        expandDetailsAnimator = AnimatorSet().also {
            it.playTogether(expandDetailsSlideAnimator, expandDetailsBackgroundAnimator)
        }
        collapseDetailsAnimator = AnimatorSet().also {
            it.playTogether(collapseDetailsSlideAnimator, collapseDetailsBackgroundAnimator)
        }
    }

    companion object {
        /**
         * UPDATE_PERIOD is the update period given to LeanbackPlayerAdapter.
         * PREVIEW_IMAGES_INTERVAL is the spacing between seek thumbnails.
         */
        private const val UPDATE_PERIOD: Float = 16f
        private const val PREVIEW_IMAGES_INTERVAL = 10L
    }
}
