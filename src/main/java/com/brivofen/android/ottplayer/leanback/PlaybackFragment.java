/*
 * Plays live and catch-up TV as HLS streams through ExoPlayer on a Leanback playback screen, with
 * a controls overlay that holds a playback controls row, a horizontal row of EPG cards and a
 * clock. Playing a channel queries the local database for EPGs asynchronously, rebuilds the shared
 * Playlist, creates the player and rows on first use, then sets up the glue and starts a stream
 * URI. The player, glue, adapter and track-selection helper are built together in initializePlayer
 * and cleared together in releasePlayer. onStop releases them and onResume rebuilds them from the
 * last channel and programme. A surface callback records whether the video surface exists, and
 * that state decides when the channel wallpaper is hidden.
 */
package com.brivofen.android.ottplayer.leanback;

import com.brivofen.android.ottplayer.TraceHelperKt;
import android.animation.AnimatorInflater;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemAlignmentFacet;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.brivofen.android.ottplayer.BuildConfig;
import com.brivofen.android.ottplayer.LogAccelerateInterpolator;
import com.brivofen.android.ottplayer.LogDecelerateInterpolator;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.IDBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager;
import com.brivofen.android.ottplayer.helper.FormatterHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.leanback.categories.holder.EpgCardView;
import com.brivofen.android.ottplayer.leanback.categories.presenter.EpgCardPresenter;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlayPauseView;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackSeekDataProvider;
import com.brivofen.android.ottplayer.leanback.miniepg.VideoFragmentGlueHostCustom;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jetbrains.annotations.NotNull;

public class PlaybackFragment extends PlaybackSupportFragment {
    /**
     * Scales the duration of every animator inflated by loadAnimator; at 1 the resource durations
     * are kept unchanged.
     */
    private static final int ANIMATION_MULTIPLIER = 1;

    /**
     * showClock compares the time-and-date holder's alpha to this value, so the fade-in runs only
     * when the holder is fully transparent.
     */
    public static final double ALPHA_INVISIBLE = 0;

    /**
     * Prefix of the Authorization header value that createDataSourceFactory attaches to every HTTP
     * stream request, followed by the current access token.
     */
    public static final String BEARER = "Bearer ";
    public static final String AUTHORIZATION = "Authorization";

    /**
     * 86400 seconds; addEpgToPlaylist drops any EPG that starts later than the current server time
     * plus this window.
     */
    private static final long TWENTY_FOUR_HOURS = TimeUnit.HOURS.toSeconds(24);

    /**
     * Delay in milliseconds before a clicked EPG card starts playing, giving the click ripple time
     * to show.
     */
    public static final int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;

    /**
     * Values of mState; the surface callback registered in onCreateView switches between them, and
     * onDestroyView resets to SURFACE_NOT_CREATED.
     */
    static final int SURFACE_NOT_CREATED = 0;
    static final int SURFACE_CREATED = 1;

    /**
     * Update period in milliseconds handed to LeanbackPlayerAdapter, roughly one update per 60 Hz
     * frame.
     */
    public static final int UPDATE_DELAY = 16;

    /**
     * Returned by getTrackGroupCode when no renderer of the requested type exists; callers bail
     * out on it.
     */
    private static final int NO_TRACKS_INCLUDED = -1;

    /**
     * Created with the looper of the thread that constructs the fragment. Media source events are
     * delivered on it and clicked cards post delayed plays to it; prepareMediaForPlaying and
     * onStop clear every pending message on it.
     */
    private Handler mainHandler = new Handler();
    private ArrayObjectAdapter mRowsAdapter;
    private PlaybackControlsRow mPlaybackControlsRow;
    /**
     * Mini EPG row whose adapter is epgListCursorAdapter; when the player already exists its items
     * are replaced in place rather than rebuilding the rows.
     */
    private ListRow mEpgRow;
    private ChannelItem currentChannel;

    private SimpleExoPlayer mPlayer;
    /**
     * EPG being played or about to be played. It is reset to null at the start of each channel
     * switch and set once the database callback runs; restartPlayer does nothing while it is null.
     */
    private EPG mVideo;

    private DefaultTrackSelector mTrackSelector;
    private DefaultBandwidthMeter bandwidthMeter;

    private VideoPlayerGlue mPlayerGlue;
    private LeanbackPlayerAdapter mPlayerAdapter;
    private Player.EventListener mEventListener;
    private PlaylistActionListener mPlaylistActionListener;
    private MultilanguageListener mMultilanguageListener;
    private MediaSourceEventListener mMediaSourceEventListener = new MediaSourceEventListener();
    PlayerView simpleExoPlayerView;
    SurfaceView mVideoSurface;
    private ImageView staticChannelWallpaperView;
    private ImageView channelLogoView;

    private ViewGroup categoriesEntryContainer;

    /**
     * Single ordered EPG list with a cursor. The same instance is passed to
     * PlaylistActionListener, so next/previous actions and initGlue move the same cursor.
     */
    private Playlist mPlaylist;
    private EpgCardPresenter cardPresenter;
    private ArrayObjectAdapter epgListCursorAdapter;
    private CustomPlaybackRowPresenter playbackRowPresenter;

    SurfaceHolder.Callback mMediaPlaybackCallback;
    TrackSelectionHelper trackSelectionHelper;
    /**
     * Player position captured in onPlayerError; restartLastPlayedChannel seeks back to it after
     * rebuilding the stream.
     */
    private long lastLoadedPlayerPosition;
    /**
     * Tracks whether the video surface exists; hideWallpaperIfItsNeeded and
     * setSurfaceHolderCallback read it.
     */
    int mState = SURFACE_NOT_CREATED;

    private ViewGroup currentTimeAndDateHolder;
    private Handler timeHandler;
    private TextView currentTimeTv;
    private TextView currentDateTv;
    private CustomPlayPauseView playLogo;
    private MainActivity.OnControlsEventListener controlsKeyListener;
    private PlayerErrorListener mPlayerErrorListener;
    /**
     * Set when a track chooser is opened and cleared by the track-selected callback.
     */
    private boolean isChooserFragmentOn = false;
    private TimeInterpolator mLogDecelerateInterpolator = new LogDecelerateInterpolator(100, 0);
    private TimeInterpolator mLogAccelerateInterpolator = new LogAccelerateInterpolator(100, 0);
    private ValueAnimator timeAndDateInAnimator;
    private ValueAnimator timeAndDateOutAnimator;

    /**
     * Inner ListRowPresenter with no focus zoom and no dimming, shared by every EPG row this
     * fragment builds.
     */
    private ListRowPresenter mEpgRowPresenter = new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE, false);

    /**
     * Start time in seconds of the programme requested through playEpgFromChannel;
     * initGetEpgForChannel matches EPGs against it by equality.
     */
    private long epgStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No background, so the video layer behind the overlay is not covered by a dim or solid
        // background.
        setBackgroundType(PlaybackSupportFragment.BG_NONE);


        mPlaylist = new Playlist();

        initTimeAndDateAnimator();

        // The overridden hideControlsOverlay acts only while the overlay is visible, so this call
        // is a no-op if it is already hidden.
        hideControlsOverlay(false);
    }

    public void clearCardPresenterCallbacks() {
        if (cardPresenter != null) {
            cardPresenter.clearTitleScrollingCallback();
        }
    }

    /**
     * If the first animator is running it is reversed back toward its start; otherwise the second
     * animator is started. With isStart false, end() jumps straight to the final value, so the
     * change is applied at once without a visible animation. Example: hideClock while the fade-in
     * is running reverses the fade-in and ends it at alpha 0.
     */
    void reverseFirstOrStartSecond(ValueAnimator firstAnimator, ValueAnimator secondAnimator, boolean isStart) {
        if (firstAnimator.isStarted()) {
            firstAnimator.reverse();
            if (!isStart) {
                firstAnimator.end();
            }
        } else {
            secondAnimator.start();
            if (!isStart) {
                secondAnimator.end();
            }
        }
    }

    private void initTimeAndDateAnimator() {
        // The update listener maps one animated value to both alpha and vertical offset. Example:
        // with dY of 20 px and a value of 0.5, the holder gets alpha 0.5 and translationY 10 px;
        // at 1 it is opaque and shifted by the full dY.
        final int dY = getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_translate_dy_small);
        final ValueAnimator.AnimatorUpdateListener updateListener = animation -> {
            // The animators are built in onCreate, before onCreateView has inflated the holder, so
            // updates that arrive without a view are skipped.
            if (currentTimeAndDateHolder != null) {
                final float fraction = (float) animation.getAnimatedValue();
                currentTimeAndDateHolder.setAlpha(fraction);
                currentTimeAndDateHolder.setTranslationY(dY * fraction);
            }
        };
        // The fade-in uses the decelerating interpolator and the fade-out the accelerating one;
        // both feed the same listener, so they drive the same two properties.
        timeAndDateInAnimator = loadAnimator(getActivity(), R.animator.lb_playback_controls_fade_in);
        timeAndDateInAnimator.addUpdateListener(updateListener);
        timeAndDateInAnimator.setInterpolator(mLogDecelerateInterpolator);
        timeAndDateOutAnimator = loadAnimator(getActivity(), R.animator.lb_playback_controls_fade_out);
        timeAndDateOutAnimator.addUpdateListener(updateListener);
        timeAndDateOutAnimator.setInterpolator(mLogAccelerateInterpolator);
    }

    private ValueAnimator loadAnimator(Context ctx, int resId) {
        ValueAnimator animator = (ValueAnimator) AnimatorInflater.loadAnimator(ctx, resId);
        // Multiplying after inflation keeps the resource durations as the base, so
        // ANIMATION_MULTIPLIER scales every fade uniformly.
        animator.setDuration(animator.getDuration() * ANIMATION_MULTIPLIER);
        return animator;
    }

    /**
     * Removes every pending MSG_UPDATE_TIME, which stops the self-rescheduling one-second clock
     * loop.
     */
    private void releaseTimeAndDateTimer() {
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Clears pending ticks before sending a new one, so repeated calls still leave a single
     * one-second chain instead of stacking extra chains.
     */
    private void restartTimeAndDateTimer() {
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);
        }
    }

    private void initTimeAndDateView(@NonNull ViewGroup root, int index) {
        this.currentTimeAndDateHolder = (ViewGroup) LayoutInflater.from(getContext(PlaybackFragment.this))
                .inflate(R.layout.playback_fragment_date_time, root, false);
        // Index 3 places the holder above the video (0), wallpaper (1) and channel logo (2) that
        // onCreateView adds first.
        root.addView(this.currentTimeAndDateHolder, index);

        this.currentTimeTv = currentTimeAndDateHolder.findViewById(com.bulsat.android.bbox.R.id.channelListTime);
        this.currentDateTv = currentTimeAndDateHolder.findViewById(com.bulsat.android.bbox.R.id.channelsListDate);

        // Sets the date right away so it is visible before the first handler tick runs.
        this.currentDateTv.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) currentTimeTv.getLayoutParams();
        lp.setMargins(getResources().getDimensionPixelSize(R.dimen.mini_epg_time_and_date_margin_start), 0, 0, 0);
        currentTimeTv.setLayoutParams(lp);

        // The handler uses the looper of the thread running onCreateView, and the first message
        // starts its one-second loop.
        this.timeHandler = new TimeHandler(currentTimeTv, currentDateTv);
        timeHandler.sendEmptyMessage(TimeHandler.MSG_UPDATE_TIME);

        // The categories entry lives inside the time-and-date holder, so it fades with the clock
        // and setCategoriesEntryVisibility toggles it separately.
        this.categoriesEntryContainer = currentTimeAndDateHolder.findViewById(R.id.container_categories_entry);
    }

    private void initPauseView(@NonNull ViewGroup root) {
        // Added without an index, so the pause indicator sits above every view added before it.
        this.playLogo = new CustomPlayPauseView(root.getContext());
        root.addView(this.playLogo);
    }

    /**
     * Updates the time and date text once per second by rescheduling its own message. It holds the
     * views weakly so queued messages do not keep them alive; once they are collected the update
     * is skipped, but the loop continues until its messages are removed.
     */
    private static class TimeHandler extends Handler {
        static final int MSG_UPDATE_TIME = 1;
        static final int TIME_AND_DATE_UPDATE_INTERVAL = 1000;
        WeakReference<TextView> currentTimeTextView;
        WeakReference<TextView> currentDateTv;

        TimeHandler(TextView currentTimeTV, TextView currentDateTv) {
            this.currentTimeTextView = new WeakReference<>(currentTimeTV);
            this.currentDateTv = new WeakReference<>(currentDateTv);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_TIME) {
                TextView time = currentTimeTextView.get();
                TextView date = currentDateTv.get();
                changeTime(time, date);

                // Rescheduling after each update keeps the chain going until
                // releaseTimeAndDateTimer or restartTimeAndDateTimer removes the pending message.
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, TIME_AND_DATE_UPDATE_INTERVAL);
            }
        }

        private void changeTime(TextView currentTimeTextView, TextView currentDateTv) {
            if (currentTimeTextView != null && currentDateTv != null) {
                currentTimeTextView.setText(FormatterHelper.formatTime(ServerTimeHelper.getCurrentTime()));
                currentDateTv.setText(FormatterHelper.formatDateDayOfWeek(ServerTimeHelper.getCurrentTime()).toUpperCase());
            }
        }
    }

    /**
     * Returns the hosting activity, which is null while the fragment is detached.
     */
    public Context getContext(Fragment fragment) {
        return fragment.getActivity();
    }

    public boolean isChooserFragmentOn() {
        return isChooserFragmentOn;
    }

    public void setChooserFragmentOn(boolean chooserFragmentOn) {
        isChooserFragmentOn = chooserFragmentOn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Leanback superclass builds the overlay root; a null root is passed straight back
        // without adding any layers.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (root == null) {
            return null;
        }

        simpleExoPlayerView = (PlayerView) LayoutInflater.from(getContext(PlaybackFragment.this))
                .inflate(R.layout.view_lb_video_surface, root, false);
        mVideoSurface = (SurfaceView) simpleExoPlayerView.getVideoSurfaceView();
        // Index 0 keeps the video below every overlay layer added afterward.
        root.addView(simpleExoPlayerView, 0);

        initWallpaperView(root, 1);
        initChannelLogoView(root, 2);
        initTimeAndDateView(root, 3);
        initPauseView(root);

        // Forwards each surface event to mMediaPlaybackCallback when one is set and records the
        // surface state for wallpaper hiding and late callback registration.
        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mMediaPlaybackCallback != null) {
                    mMediaPlaybackCallback.surfaceCreated(holder);
                }
                // The state is updated after forwarding, so the forwarded callback still sees the
                // previous state.
                mState = SURFACE_CREATED;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mMediaPlaybackCallback != null) {
                    mMediaPlaybackCallback.surfaceChanged(holder, format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mMediaPlaybackCallback != null) {
                    mMediaPlaybackCallback.surfaceDestroyed(holder);
                }
                mState = SURFACE_NOT_CREATED;
            }
        });

        return root;
    }

    private void initChannelLogoView(@NonNull ViewGroup root, int index) {
        channelLogoView = (ImageView) LayoutInflater.from(getContext(PlaybackFragment.this)).inflate(R.layout.view_channel_wallpaper_logo,
                root, false);
        root.addView(channelLogoView, index);
    }

    private void initWallpaperView(@NonNull ViewGroup root, int index) {
        staticChannelWallpaperView = (ImageView) LayoutInflater.from(getContext(PlaybackFragment.this)).inflate(R.layout.view_channel_wallpaper,
                root, false);
        root.addView(staticChannelWallpaperView, index);
    }

    /**
     * A channel with a poster URL shows the wallpaper over a hidden video layer; without one, the
     * wallpaper is hidden after a delay once the surface exists.
     */
    private void prepareChannelWallpaper(ChannelItem channel) {
        String imageUrl = channel.getPosterUrl();
        if (imageUrl != null) {
            showChannelWallpaperView(imageUrl);
        } else {
            hideWallpaperIfItsNeeded();
        }
    }

    private void showChannelWallpaperView(String url) {
        // Alpha 0 hides the video while the wallpaper is shown; hideWallpaperIfItsNeeded restores
        // alpha 1.
        simpleExoPlayerView.setAlpha(0);
        Glide.with(this).load(url).into(staticChannelWallpaperView);
        // The centre logo comes from currentChannel; playUri passes that same channel in as the
        // parameter.
        ThumbnailLoadingHelper.INSTANCE.loadBigCenterLogo(channelLogoView, currentChannel.getImages());
        staticChannelWallpaperView.setVisibility(View.VISIBLE);
        channelLogoView.setVisibility(View.VISIBLE);
    }

    private void hideWallpaperIfItsNeeded() {
        // Runs one second later and only if the surface exists at that moment. If it does not, the
        // wallpaper and logo stay visible and nothing here retries.
        simpleExoPlayerView.postDelayed(() -> {
            if (mState == SURFACE_CREATED) {
                staticChannelWallpaperView.setVisibility(View.GONE);
                channelLogoView.setVisibility(View.GONE);
                if (simpleExoPlayerView.getAlpha() < 1) {
                    simpleExoPlayerView.setAlpha(1);
                }
            }
        }, 1000L);
    }

    /**
     * A callback registered after the surface already exists would otherwise never receive
     * surfaceCreated, so that call is replayed once with the current holder.
     */
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mMediaPlaybackCallback = callback;
        // If surface is already created, immediately call the callback
        if (callback != null && mState == SURFACE_CREATED) {
            callback.surfaceCreated(mVideoSurface.getHolder());
        }
    }

    @Override
    protected void onVideoSizeChanged(int width, int height) {
        if (getView() == null) {
            // Video size might have been changed before the video UI is configured. We can ignore
            // that, as we will update it when configuring the UI.
            return;
        }

        // Letterboxing compares the two aspect ratios by cross-multiplying. Example: a 1920x1080
        // container and 640x480 video give 1920*480 > 1080*640, so height becomes 1080 and width
        // 1080*640/480 = 1440. A 1280x720 video gives equal products and takes the else branch:
        // width 1920, height 1080.
        int containerWidth = getView().getWidth();
        int containerHeight = getView().getHeight();

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();

        // Compare aspect ratios to fit the video inside the container.
        if ((containerWidth * height) > (containerHeight * width)) {
            lp.height = containerHeight;
            lp.width = (containerHeight * width) / height;
        } else {
            lp.width = containerWidth;
            lp.height = (containerWidth * height) / width;
        }

        mVideoSurface.setLayoutParams(lp);
    }

    public SurfaceView getSurfaceView() {
        return mVideoSurface;
    }

    @Override
    public void onDestroyView() {
        // Dropping the surface reference and resetting the state here keeps later code from
        // treating a destroyed surface as created.
        mVideoSurface = null;
        mState = SURFACE_NOT_CREATED;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Delays the buffering spinner by a build-configured amount, so short stalls do not show
        // it.
        getProgressBarManager().setInitialDelay(BuildConfig.BUFFERING_STREAM_PROGRESS_BAR_INITIAL_DELAY);
    }

    /**
     * Drops programmes that have already ended, but only for live-only channels, and drops any
     * programme starting more than 24 hours after the current server time. Example: at time 1000
     * an EPG starting at 90000 is skipped because 90000 > 1000 + 86400.
     */
    private void addEpgToPlaylist(EPG epg) {
        long currentTime = ServerTimeHelper.getCurrentTimeInSecconds();

        if (!(currentChannel != null && currentChannel.isLiveOnly() && epg.getStop() < currentTime)) {
            if (epg.getStart() <= (currentTime + TWENTY_FOUR_HOURS)) {
                mPlaylist.add(epg);
            }
        }
    }

    /**
     * Clears mVideo and stores the channel id that later URL lookups use, then loads EPGs
     * asynchronously. The callback is ignored once the fragment's lifecycle has fallen below
     * CREATED.
     */
    public void playChannel(ChannelItem channel) {
        if (channel == null) {
            return;
        }
        currentChannel = channel;
        mVideo = null;
        ChannelController.INSTANCE.setVodToLoadChannelID(channel.getId());

        String id = channel.getId();
        IDBManager dbManager = DBManager.Companion.getInstance(getContext());
        // initPlayedChannel walks the returned list from its last element to its first, so the
        // playlist receives the EPGs in reverse list order.
        dbManager.getSortedEpgsDesc(id, ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return Unit.INSTANCE;

            List<EPG> unwrappedEpgs = DbModelMapperKt.mapEpgDbModel(list);
            initPlayedChannel(unwrappedEpgs);

            return Unit.INSTANCE;
        });

    }

    /**
     * Rebuilds the playlist from the loaded EPGs and picks the one marked current as mVideo.
     * Player and rows are created on the first call; later calls only replace the EPG row's items
     * before the glue is set up and playback starts.
     */
    private void initPlayedChannel(List<EPG> response) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        for (int i = response.size() - 1; i >= 0; --i) {
            EPG epg = response.get(i);

            if (epg != null) {
                // Because the loop runs backward, if several EPGs report isCurrent, the one with
                // the lowest list index is kept.
                if (epg.isCurrent()) {
                    mVideo = epg;
                }
                addEpgToPlaylist(epg);
            }
        }
        // mPlayer is null on the first play and after releasePlayer, and creating the rows
        // requires the glue built by initializePlayer.
        if (mPlayer == null) {
            initializePlayer();
            mRowsAdapter = initializeRelatedVideosRow();

            setAdapter(mRowsAdapter);
        } else {
            ArrayObjectAdapter epgRowAdapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            epgRowAdapter.clear();
            epgRowAdapter.addAll(0, mPlaylist.getPlaylist());
        }

        // start showing the controls with the mini EPG
        if (getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }

        // initGlue and play both return early when no current EPG was found, so nothing plays in
        // that case.
        initGlue(mVideo);
        setSelectedPosition(0);
        play(mVideo);
    }

    /**
     * Returns without action unless the channel is known to ChannelController and appears among
     * the visible channels. It then records the channel as selected in the controller and settings
     * and loads its EPGs asynchronously; elapsedProgress is carried through to the final seek.
     */
    public void playEpgFromChannel(ChannelItem channel, long epgStart, long elapsedProgress) {
        if (channel == null || ChannelController.INSTANCE.getChannelItemByID(channel.getId()) == null) {
            return;
        }

        int index = ChannelController.INSTANCE.getChannelIndexByID(channel,
                ChannelController.INSTANCE.getAllVisibleChannels());

        if (index < 0) return;
        epgStartTime = epgStart;
        currentChannel = channel;
        mVideo = null;
        ChannelController.INSTANCE.setCurrentSelectedChannelIndex(index);
        ChannelController.INSTANCE.setChannel(channel);
        SettingsHelper.setSelectedChannel(channel.getId());
        ChannelController.INSTANCE.setVodToLoadChannelID(channel.getId());

        String id = channel.getId();
        IDBManager dbManager = DBManager.Companion.getInstance(getContext());
        dbManager.getSortedEpgsDesc(id, ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return Unit.INSTANCE;

            List<EPG> unwrappedEpgs = DbModelMapperKt.mapEpgDbModel(list);
            initGetEpgForChannel(unwrappedEpgs, elapsedProgress);
            return Unit.INSTANCE;
        });
    }

    private void initGetEpgForChannel(List<EPG> response, long elapsedProgress) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        EPG currentEpg = null;
        for (int i = response.size() - 1; i >= 0; --i) {
            EPG epg = response.get(i);
            if (epg != null) {
                if (epg.getStart() == epgStartTime) {
                    mVideo = epg;
                }
                addEpgToPlaylist(epg);

                if (epg.isCurrent()) {
                    currentEpg = epg;
                }
            }
        }
        // If no EPG started exactly at epgStartTime, the currently airing programme is played
        // instead.
        if (mVideo == null) {
            mVideo = currentEpg;
        }

        if (mPlayer == null) {
            initializePlayer();

            mRowsAdapter = initializeRelatedVideosRow();

            setAdapter(mRowsAdapter);
        } else {
            ArrayObjectAdapter epgRowAdapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            epgRowAdapter.clear();
            epgRowAdapter.addAll(0, mPlaylist.getPlaylist());
        }

        // start showing the controls with the mini EPG
        if (getActivity() != null) {
            ((MainActivity) getActivity()).startShowControlsRunnable();
        }

        initGlue(mVideo);
        setSelectedPosition(0);

        if (mVideo != null) {
            EPG epgToPlay = mVideo;
            String chanId = ChannelController.INSTANCE.getVodToLoadChannelID();

            // Checking if event is current here and selecting correct URL
            String urlToPlay;
            // A programme on air now plays from the live URL keyed by its start; any other
            // programme uses the catch-up URL built from its start and stop.
            if (epgToPlay.isCurrent()) {
                urlToPlay = ChannelController.INSTANCE.liveChannelForID(chanId, epgToPlay.getStart());
            } else {
                urlToPlay = ChannelController.INSTANCE.getVODForID(chanId, epgToPlay.getStart(), epgToPlay.getStop());
            }
            play(epgToPlay, urlToPlay, elapsedProgress);
        }
    }

    /**
     * Last percent passed to changeItemAlignmentOffsetPercentForPlaybackRow;
     * isInFullPercentVisibility checks it against 100.
     */
    int currentRowPresenterPercentVisibility;

    /**
     * State 3 always shows the clock, 2 shows it only when the always-on setting is enabled, 0
     * hides it, and any other value does nothing.
     */
    public void toggleClock(int state) {
        switch (state) {
            case 3:
                showClock();
                break;
            case 2:
                if (ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                    showClock();
                }
                break;
            case 0:
                hideClock();
        }
    }

    /**
     * Reverses the fade-in if it is running, otherwise runs the fade-out; both end immediately
     * because isStart is false.
     */
    private void hideClock() {
        reverseFirstOrStartSecond(timeAndDateInAnimator, timeAndDateOutAnimator, false);
    }

    private void showClock() {
        // The fade-in runs only when the holder is fully transparent, so a clock that is already
        // showing is left alone.
        if (currentTimeAndDateHolder.getAlpha() == ALPHA_INVISIBLE) {
            reverseFirstOrStartSecond(timeAndDateOutAnimator, timeAndDateInAnimator, false);
        }

        setCategoriesEntryVisibility(false);
    }

    /**
     * Uses 100 percent as the playback row alignment; the two-argument overload lets callers
     * choose the percent.
     */
    public void changeMiniEpgFocus(boolean isFocused) {
        showControlsOverlay(true, 100);
        if (playbackRowPresenter != null) {
            playbackRowPresenter.onViewAppear(isFocused);
        }
    }

    public void changeMiniEpgFocus(boolean isFocused, int percent) {
        showControlsOverlay(true, percent);
        if (playbackRowPresenter != null) {
            playbackRowPresenter.onViewAppear(isFocused);
        }
    }

    /**
     * Acts only while the overlay is visible. Without always-on clock the clock is hidden and its
     * timer stopped; with it, the clock stays and only the categories entry is hidden. The
     * playback row is hidden unless selected, and selection returns to row 0.
     */
    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        if (isControlsOverlayVisible()) {
            if (!ChannelController.INSTANCE.getIsClockAlwaysOn()) {
                toggleClock(0);
                releaseTimeAndDateTimer();
            } else {
                setCategoriesEntryVisibility(false);
            }

            if (playbackRowPresenter != null && !playbackRowPresenter.isSelected()) {
                playbackRowPresenter.showRow(false);
            }
            super.hideControlsOverlay(runAnimation);
            setSelectedPosition(0);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the clock loop stopped in onStop and subscribes to DefaultSettingsChangedEvent
        // until onStop.
        restartTimeAndDateTimer();
        EventBus.getDefault().register(this);
    }

    /**
     * With a known programme, the stream URL is rebuilt for the controller's selected channel,
     * live or catch-up by mVideo's isCurrent. It plays with -1 so playUri does not seek, then
     * seeks the player to the position saved at the last error. With no programme it falls back to
     * playing the controller's current channel.
     */
    public void restartLastPlayedChannel() {
        if (getVideo() != null) {
            final long lastPlayerPosition = lastLoadedPlayerPosition;
            int selectedChannelIndex = ChannelController.INSTANCE.getCurrentSelectedChannelIndex();
            String id = ChannelController.INSTANCE.getChannelByIndex(selectedChannelIndex).getChannelInfo().getId();
            String urlToPlay;
            if (mVideo.isCurrent()) {
                urlToPlay = ChannelController.INSTANCE.liveChannelForID(id, getVideo().getStart());
            } else {
                urlToPlay = ChannelController.INSTANCE.getVODForID(id, getVideo().getStart(), getVideo().getStop());
            }

            playUri(urlToPlay, -1L);
            mPlayer.seekTo(lastPlayerPosition);
        } else {
            playChannel(ChannelController.INSTANCE.getCurrentChannel());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing on stop frees the decoder and network; onResume rebuilds the player through
        // restartPlayer when mPlayer is null.
        releasePlayer();
        mainHandler.removeCallbacksAndMessages(null);

        releaseTimeAndDateTimer();
        // The fragment registers with EventBus in onStart and unregisters in onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayer == null) {
            restartPlayer();
        }
    }

    /**
     * Needs both a channel and a programme from an earlier play, and reloads EPGs for the
     * programme's channel id.
     */
    private void restartPlayer() {
        if (currentChannel == null || mVideo == null) {
            return;
        }

        IDBManager dbManager = DBManager.Companion.getInstance(getContext());
        dbManager.getSortedEpgsDesc(mVideo.getChan_id(), ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return Unit.INSTANCE;

            List<EPG> unwrappedEpgs = DbModelMapperKt.mapEpgDbModel(list);
            initRestartPlayer(unwrappedEpgs);
            return Unit.INSTANCE;
        });
    }

    private void initRestartPlayer(List<EPG> response) {
        mPlaylist.clear();
        mPlaylist.setCurrentPosition(0);
        // Every element of the list is handed straight to addEpgToPlaylist.
        for (int i = response.size() - 1; i >= 0; --i) {
            EPG epg = response.get(i);
            addEpgToPlaylist(epg);
        }

        // Chooses mVideo by the device clock in seconds rather than server time; the last playlist
        // entry whose [start, stop) range covers now wins. Example: at 5000 an EPG spanning
        // 4000–6000 is chosen.
        for (EPG epg : mPlaylist.getPlaylist()) {
            long epgStart = epg.getStart();
            long currentTime = System.currentTimeMillis() / 1000; //converted in seconds
            long epgStop = epg.getStop();
            if (currentTime >= epgStart && currentTime < epgStop) {
                mVideo = epg;
            }
        }

        initializePlayer();
        // initializePlayer returns early without an activity, leaving the glue null, so the rows
        // and playback cannot be built.
        if (mPlayerGlue == null) {
            return;
        }

        ArrayObjectAdapter rowsAdapter = initializeRelatedVideosRow();

        setAdapter(rowsAdapter);
        initGlue(mVideo);
        setSelectedPosition(0);
        play(mVideo);
        hideControlsOverlay(true);
    }

    /**
     * Builds the track selector, the helper around it, the player, the Leanback adapter and the
     * glue in that order, since each needs the ones before it. It returns early without an
     * activity, leaving mPlayer null.
     */
    public void initializePlayer() {
        if (getActivity() == null) {
            return;
        }
        // Kept in a field because createDataSourceFactory passes it to each new HTTP data source
        // factory.
        bandwidthMeter = new DefaultBandwidthMeter();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelectionHelper = new TrackSelectionHelper(mTrackSelector, videoTrackSelectionFactory);
        trackSelectionHelper.setOnTrackSelectedListener(getOnTrackSelectedListener());

        mPlayer = new SimpleExoPlayer.Builder(requireContext())
                .setTrackSelector(mTrackSelector)
                .build();

        initEventListener();
        mPlayer.addListener(mEventListener);

        mPlayerAdapter = new LeanbackPlayerAdapter(getActivity(), mPlayer, UPDATE_DELAY);

        simpleExoPlayerView.setPlayer(mPlayer);
        simpleExoPlayerView.setUseController(false); // init and play will be done by VideoPlayer Glue
        // Transparent shutter so the view adds no opaque layer before the first frame.
        simpleExoPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);

        mPlaylistActionListener = new PlaylistActionListener(mPlaylist);
        mMultilanguageListener = new MultilanguageListener();
        mPlayerGlue = new VideoPlayerGlue(getActivity(), mPlayerAdapter, mPlaylistActionListener, mMultilanguageListener);

        VideoFragmentGlueHostCustom glueHost = new VideoFragmentGlueHostCustom(PlaybackFragment.this);
        mPlayerGlue.setHost(glueHost);
        mPlayerGlue.playWhenPrepared();
    }

    private void initEventListener() {
        // The listener remembers the last channel seen in onTracksChanged, so track selections are
        // refreshed only when the channel differs from that one.
        mEventListener = new Player.EventListener() {
            private ChannelItem channel;

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                ChannelItem newChannel = trackSelectionHelper.getChannel();
                if (this.channel == null || !this.channel.equals(newChannel)) {
                    this.channel = newChannel;
                    updateTrackSelections();
                }
            }

            @Override
            public void onLoadingChanged(boolean b) {
            }

            @Override
            public void onPlayerStateChanged(boolean b, int i) {
                // Once the player is ready and the current channel is not locked, the activity is
                // told to change its main view.
                if (i == Player.STATE_READY && !currentChannel.isLocked()) {
                    ((MainActivity) getActivity()).changeMainView(false);
                }
            }

            @Override
            public void onRepeatModeChanged(int i) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The position is saved before the error listener runs, so
                // restartLastPlayedChannel can resume from it.
                lastLoadedPlayerPosition = mPlayer.getCurrentPosition();
                if (mPlayerErrorListener != null) {
                    mPlayerErrorListener.onPlayerError(error);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }
        };
    }

    /**
     * The listener is removed before release, and every object bound to this player instance is
     * cleared so the next initializePlayer builds fresh ones. A second call does nothing because
     * mPlayer is already null.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.removeListener(mEventListener);
            mEventListener = null;
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            trackSelectionHelper = null;
            mPlayerGlue = null;
            mPlayerAdapter = null;
            mPlaylistActionListener = null;
            mMultilanguageListener = null;
        }
    }

    /**
     * Moves the playlist cursor to the EPG, gives the glue the EPG, channel and neighbouring
     * programmes, then redraws the EPG cards. It does nothing when the glue or the EPG is null.
     */
    private void initGlue(EPG epg) {
        if (mPlayerGlue != null && epg != null) {
            mPlaylist.setCurrentPosition(mPlaylist.findCurrentPosition(epg));
            mPlayerGlue.setCurrentEpg(epg);
            mPlayerGlue.setCurrentChannel(currentChannel);
            mPlayerGlue.setNextEpg(mPlaylist.getNext());
            mPlayerGlue.setPreviousEpg(mPlaylist.getPrevious());
            mPlayerGlue.notifyDataHasChanged();
            updateMoreVidiosRow();
        }
    }

    private void updateMoreVidiosRow() {
        // Guards against redrawing before setAdapter has installed the rows, then notifies every
        // playlist position so cards refresh their state.
        if (getAdapter() != null && getAdapter().size() != 0) {
            ArrayObjectAdapter rowsAdapter = (ArrayObjectAdapter) mEpgRow.getAdapter();
            rowsAdapter.notifyItemRangeChanged(0, mPlaylist.getPlaylist().size());
        }
    }

    /**
     * A programme counts as future when its start is after the current server time in seconds.
     */
    private boolean isFutureEpg(EPG epg) {
        long start = epg.getStart();
        long currentTime = ServerTimeHelper.getCurrentTimeInSecconds();
        if (start > currentTime) {
            LogUtils.LOGD("inFuture so return");
            return true;
        }
        return false;
    }

    /**
     * Always uses the live URL keyed by the programme start, and sets a seek provider whose
     * duration is stop minus start. -1 means playUri performs no seek.
     */
    private void play(EPG epg) {
        if (epg == null) {
            return;
        }
        Long start = epg.getStart();
        if (!isFutureEpg(epg) && mPlayerGlue != null) {
            mVideo = epg;
            String url = ChannelController.INSTANCE.liveChannelForID(epg.getChan_id(), start);
            prepareMediaForPlaying(Uri.parse(url));
            long epgDuration = epg.getStop() - start;
            mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(), url, 1, epgDuration));

            playUri(url, -1);
        } else {
            LogUtils.LOGD("inFuture so return");
        }
    }

    /**
     * Skips programmes that have not started yet and does nothing while no glue exists. initGlue
     * runs first so the glue's current and neighbouring EPGs match the programme before playback.
     */
    private void play(EPG epgToPlay, String urlToPlay, long elapsedProgress) {
        if (epgToPlay == null || isFutureEpg(epgToPlay) || mPlayerGlue == null) {
            return;
        }
        mVideo = epgToPlay;

        initGlue(epgToPlay);

        long epgDuration = epgToPlay.getStop() - epgToPlay.getStart();
        mPlayerGlue.setSeekProvider(new CustomPlaybackSeekDataProvider(getActivity(), urlToPlay, 1, epgDuration));

        playUri(urlToPlay, elapsedProgress);
    }

    /**
     * Each play triggers an EPG update check, prepares the HLS source, passes the channel to the
     * track helper and updates the wallpaper. elapsedProgress of 0 seeks to the start and any
     * negative value leaves the default position; the activity then hides the mini EPG after 3000
     * ms.
     */
    private void playUri(String uriString, long elapsedProgress) {
        UpdateDbManager.INSTANCE.checkForEpgUpdate(getContext(), ChannelController.INSTANCE.getChannelList());

        LogUtils.LOGD("uriString " + uriString);
        prepareMediaForPlaying(Uri.parse(uriString));
        trackSelectionHelper.setCurrentChannel(currentChannel);
        prepareChannelWallpaper(currentChannel);
        mPlayerGlue.playWhenPrepared();

        if (elapsedProgress >= 0) {
            mPlayerGlue.seekTo(elapsedProgress);
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideMiniEpgWithDelay(3000);

        }
    }

    private void prepareMediaForPlaying(Uri mediaSourceUri) {
        Util.getUserAgent(getActivity(), "VideoPlayerGlue");

        DefaultDataSourceFactory defaultDataSourceFactory = createDataSourceFactory(bandwidthMeter);

        MediaSource mediaSource = new HlsMediaSource.Factory(defaultDataSourceFactory)
                .createMediaSource(mediaSourceUri);

        // Media source events are delivered on mainHandler. Clearing its queue right after also
        // drops any pending delayed post, such as a queued card-click play.
        mediaSource.addEventListener(mainHandler, mMediaSourceEventListener);
        mainHandler.removeCallbacksAndMessages(null);

        mPlayer.prepare(mediaSource);
    }

    /**
     * Builds an HTTP factory with the bandwidth meter and an Authorization header holding the
     * access token read at call time, so each prepared source uses the token current at that
     * moment. Wrapping it in DefaultDataSourceFactory also lets non-HTTP URIs load.
     */
    private DefaultDataSourceFactory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        DefaultHttpDataSourceFactory defaultDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(getActivity(), "MediaHub"), bandwidthMeter);
        String bearer = BEARER + AuthenticationManager.getInstance().getLoginData().getAccessToken();
        defaultDataSourceFactory.getDefaultRequestProperties().set(AUTHORIZATION, bearer);
        return new DefaultDataSourceFactory(getActivity(), null, defaultDataSourceFactory);
    }

    public boolean isInFullPercentVisibility() {
        return this.currentRowPresenterPercentVisibility == 100;
    }

    /**
     * The percent is stored even without a presenter. The presenter's first alignment def is the
     * one built in getItemAlignmentFacet, so this changes where the playback row aligns.
     */
    public void changeItemAlignmentOffsetPercentForPlaybackRow(int percent) {
        this.currentRowPresenterPercentVisibility = percent;
        if (playbackRowPresenter == null) return;
        ItemAlignmentFacet itemAlignmentFacet = (ItemAlignmentFacet) playbackRowPresenter.getFacet(ItemAlignmentFacet.class);
        ItemAlignmentFacet.ItemAlignmentDef[] alignmentDefs = itemAlignmentFacet.getAlignmentDefs();
        alignmentDefs[0].setItemAlignmentOffsetPercent(percent);
    }

    /**
     * Builds two rows, the controls row first and the EPG row second, with presenters picked by
     * row class. It requires mPlayerGlue to be non-null.
     */
    private ArrayObjectAdapter initializeRelatedVideosRow() {
        ClassPresenterSelector ps = new ClassPresenterSelector();

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(ps);
        mPlaybackControlsRow = mPlayerGlue.getControlsRow();

        initPlaybackRowPresenter(ps);
        rowsAdapter.add(mPlaybackControlsRow);

        mEpgRow = createRelatedVideosListRow(ps);

        rowsAdapter.add(mEpgRow);

        setOnItemViewClickedListener(new ItemViewClickedListener());

        return rowsAdapter;
    }

    private void initPlaybackRowPresenter(ClassPresenterSelector ps) {
        // The presenter comes from the glue, so a new one is wired after every initializePlayer.
        playbackRowPresenter = (CustomPlaybackRowPresenter) mPlayerGlue.getPlaybackRowPresenter();

        if (playbackRowPresenter != null) {
            playbackRowPresenter.setOnControlsKeyListener(controlsKeyListener);
            playbackRowPresenter.setOnReminderAddedListener(new CustomPlaybackRowPresenter.OnReminderAddedListener() {
                @Override
                public void onReminderAdded(EPG epg) {
                    handleReminderChange(epg, true);
                }

                @Override
                public void onReminderRemoved(EPG epg) {
                    handleReminderChange(epg, false);

                }

                // Looks up the card's EPG in the adapter, sets its reminder flag and redraws only
                // that card.
                private void handleReminderChange(EPG epg, Boolean hasReminder) {
                    // indexOf returns -1 when the EPG is no longer in the adapter; the change is
                    // then ignored.
                    int position = epgListCursorAdapter.indexOf(epg);
                    if (position < 0) return;
                    EPG epgFromPlaylist = (EPG) epgListCursorAdapter.get(position);

                    epgFromPlaylist.setHasReminder(hasReminder);
                    epgListCursorAdapter.notifyItemRangeChanged(position, 1);
                }
            });
        }

        // The presenter is dereferenced below without the null check used above.
        ItemAlignmentFacet itemAlignment = getItemAlignmentFacet();

        playbackRowPresenter.setFacet(ItemAlignmentFacet.class, itemAlignment);
        ps.addClassPresenter(mPlayerGlue.getControlsRow().getClass(), playbackRowPresenter);

        setPlaybackRowPresenter(playbackRowPresenter);

        setPlaybackRow(mPlayerGlue.getControlsRow());

        playbackRowPresenter.setOnPlayChangeListener(new CustomPlaybackRowPresenter.OnPlayChangeListener() {
            @Override
            public void onPlayChange(boolean isPlaying) {
                // Shows a pause animation when playback starts and a play animation when it stops.
                if (isPlaying) {
                    playLogo.showPauseAnimation();
                } else {
                    playLogo.showPlayAnimation();
                }
            }
        });
    }

    /**
     * Aligns the playback row at 100 percent of its height plus a dimension offset;
     * changeItemAlignmentOffsetPercentForPlaybackRow later replaces the percent.
     */
    @NotNull
    private ItemAlignmentFacet getItemAlignmentFacet() {
        ItemAlignmentFacet itemAlignment = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef alignDef = new ItemAlignmentFacet.ItemAlignmentDef();
        alignDef.setItemAlignmentOffset(getResources().getDimensionPixelSize(R.dimen.playback_channels_offset));
        alignDef.setItemAlignmentOffsetPercent(100f);
        itemAlignment.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{alignDef});
        return itemAlignment;
    }

    /**
     * Configures the shared EPG row presenter with its own alignment, no shadow and a header that
     * dims with selection. It builds the card adapter from the current playlist and keeps the
     * adapter for reminder and live-only updates.
     */
    private ListRow createRelatedVideosListRow(ClassPresenterSelector ps) {
        mEpgRowPresenter.setFacet(ItemAlignmentFacet.class, getEpgRowAlignmentFacet());
        mEpgRowPresenter.setShadowEnabled(false);
        mEpgRowPresenter.setHeaderPresenter(new RowHeaderPresenter() {
            @Override
            protected void onSelectLevelChanged(ViewHolder holder) {
                // Header alpha follows select level: 0 gives 0.5, 1 gives 1.0, 0.5 gives 0.75.
                holder.view.findViewById(R.id.row_header).setAlpha(0.5f + 0.5f * holder.getSelectLevel());
            }
        });
        ps.addClassPresenter(ListRow.class, mEpgRowPresenter);

        HeaderItem header = new HeaderItem(0L, getString(R.string.channels_header));

        cardPresenter = new EpgCardPresenter("mini_epg", requireContext());
        // Closing a card asks the activity, when it is a MainActivity, to hide the controls
        // overlay.
        cardPresenter.setCloseListener(() -> {
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideControlsOverlay(true);
            }
        });
        epgListCursorAdapter = new ArrayObjectAdapter(cardPresenter);
        epgListCursorAdapter.addAll(0, mPlaylist.getPlaylist());

        return new ListRow(header, epgListCursorAdapter);
    }

    public void onBackPressed() {
        if (playbackRowPresenter != null) {
            playbackRowPresenter.cancelSeek();
        }
    }

    public void togglePlayPause() {
        if (playbackRowPresenter != null) {
            playbackRowPresenter.togglePlayPause();
        }
    }

    /**
     * Remembers a selection requested before its row view holder exists and applies it when the
     * holder is created. It keeps only the most recent holder.
     */
    class ListRowPresenter extends androidx.leanback.widget.ListRowPresenter {
        private ViewHolder mRowViewHolder;
        private int mSelectedPositionBeforeCreateViewHolder = -1;

        public ListRowPresenter(int focusZoomFactor, boolean useFocusDimmer) {
            super(focusZoomFactor, useFocusDimmer);
        }

        @Override
        protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
            // Applies the controls overlay theme to the parent's context before the row views are
            // inflated.
            parent.getContext().setTheme(R.style.PlaybackFragment_ControlsOverlay);
            mRowViewHolder = (ViewHolder) super.createRowViewHolder(parent);
            // Without an item animator, range-change notifications redraw cards without change
            // animations.
            mRowViewHolder.getGridView().setItemAnimator(null);
            if (mSelectedPositionBeforeCreateViewHolder > -1) {
                mRowViewHolder.getGridView().setSelectedPosition(mSelectedPositionBeforeCreateViewHolder);
                mSelectedPositionBeforeCreateViewHolder = -1;
            }
            return mRowViewHolder;
        }

        /**
         * With no view holder yet the position is stored for createRowViewHolder; otherwise it is
         * applied only if the selection actually differs.
         */
        public void setSelectedPosition(int position) {
            if (mRowViewHolder == null) {
                mSelectedPositionBeforeCreateViewHolder = position;
            } else if (mRowViewHolder.getSelectedPosition() != position) {
                mRowViewHolder.getGridView().setSelectedPosition(position);
            }
        }

        public HorizontalGridView getGridView() {
            return mRowViewHolder == null ? null : mRowViewHolder.getGridView();
        }
    }

    /**
     * Steps through the shared playlist for the glue's previous and next actions. A programme
     * whose stop is still in the future plays from the live URL; an ended one uses the catch-up
     * URL. Example: stop 2000 at time 1500 selects live.
     */
    class PlaylistActionListener implements VideoPlayerGlue.OnActionClickedListener {
        private Playlist mPlaylist;

        PlaylistActionListener(Playlist playlist) {
            mPlaylist = playlist;
        }

        @Override
        public void onPrevious() {
            // previous() returns null at the start of the list, and nothing plays then.
            EPG video = mPlaylist.previous();
            if (video == null) {
                return;
            }
            Long stop = video.getStop();
            String url;
            if (stop > ServerTimeHelper.getCurrentTimeInSecconds()) {
                url = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart());
            } else {
                url = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart(),
                        stop);
            }
            play(video, url, 0L);
        }

        @Override
        public void onNext() {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).startShowControlsRunnable();
            }

            EPG video = mPlaylist.next();
            if (video == null) {
                return;
            }
            // For live-only channels everything before the next programme is dropped from both the
            // playlist and the card adapter. Example: [A, B, C, D] with next C becomes [C, D] with
            // the cursor on C.
            if (currentChannel != null && currentChannel.isLiveOnly()) {
                ArrayList<EPG> cloneEpgList = new ArrayList<>(
                        mPlaylist.getPlaylist().subList(mPlaylist.getPlaylist().indexOf(video), mPlaylist.getPlaylist().size()));
                mPlaylist.clear();
                mPlaylist.addAll(cloneEpgList);
                mPlaylist.setCurrentPosition(mPlaylist.findCurrentPosition(video));
                epgListCursorAdapter.setItems(mPlaylist.getPlaylist(), null);
            }

            Long stop = video.getStop();
            String url;
            if (stop > ServerTimeHelper.getCurrentTimeInSecconds()) {
                url = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart());
            } else {
                url = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), video.getStart(),
                        stop);
            }
            play(video, url, 0L);
        }

        @Override
        public void onViewHovered(String viewName) {

        }
    }

    /**
     * A click on an EPG card that has not started yet toggles its reminder. Every EPG click also
     * posts a delayed play, but play returns early for programmes that have not started, so only
     * past or airing ones play.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof EPG) {
                EPG epg = (EPG) item;

                Long stop = epg.getStop();
                long currentTime = ServerTimeHelper.getCurrentTimeInSecconds();
                String url;

                if (epg.getStart() > currentTime) {
                    EpgCardView cardView = (EpgCardView) itemViewHolder.view;

                    // The first callback runs when a reminder is added, the second when it is
                    // removed; each updates the card and, when the card is the glue's next EPG,
                    // the controls row's next-programme reminder while a current programme plays.
                    ReminderHelper.INSTANCE.handleReminderClick(epg, getActivity(), () -> {
                        ((EPG) item).setHasReminder(true);
                        cardView.setReminderViewVisibility(View.VISIBLE);
                        // The glue's next EPG is updated only when it is the tapped one.
                        if (epg.equals(mPlayerGlue.getNextEpg())) {
                            mPlayerGlue.getNextEpg().setHasReminder(true);

                            if (mPlayerGlue.getCurrentEpg().isCurrent()) {
                                playbackRowPresenter.updateNextEpgReminder(mPlayerGlue.getNextEpg());
                            }
                        }
                        return Unit.INSTANCE;
                    }, () -> {
                        ((EPG) item).setHasReminder(false);
                        cardView.setReminderViewVisibility(View.GONE);
                        if (epg.equals(mPlayerGlue.getNextEpg())) {
                            mPlayerGlue.getNextEpg().setHasReminder(false);

                            if (mPlayerGlue.getCurrentEpg().isCurrent()) {
                                playbackRowPresenter.updateNextEpgReminder(mPlayerGlue.getNextEpg());
                            }
                        }

                        return Unit.INSTANCE;
                    });
                }

                if (stop > currentTime) {
                    url = ChannelController.INSTANCE.liveChannelForID(ChannelController.INSTANCE.getVodToLoadChannelID(), epg.getStart());
                } else {
                    url = ChannelController.INSTANCE.getVODForID(ChannelController.INSTANCE.getVodToLoadChannelID(), epg.getStart(), stop);
                }

                // The URL is chosen now, but play runs after the ripple delay;
                // prepareMediaForPlaying clears mainHandler, which drops a post that is still
                // pending.
                mainHandler.postDelayed(() -> play(epg, url, 0), WAIT_FOR_RIPPLE_ANIMATION_DELAY);
            }
        }
    }

    public void setCategoriesEntryVisibility(boolean isVisible) {
        if (categoriesEntryContainer == null) {
            return;
        }
        categoriesEntryContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public EPG getVideo() {
        return mVideo;
    }

    /**
     * Opens the chooser for the renderer index of the given track type, marks the chooser as on
     * and hides the overlay. It does nothing when the player has no such renderer.
     */
    public void showChannelChooser(int trackTypeConstant) {
        int trackGroupCode = getTrackGroupCode(trackTypeConstant);
        if (trackGroupCode == NO_TRACKS_INCLUDED) {
            return;
        }
        trackSelectionHelper.showChooserFragment(getActivity(), trackGroupCode, trackTypeConstant);
        isChooserFragmentOn = true;

        hideControlsOverlay(true);
    }

    @NonNull
    private OnTrackSelectedListener getOnTrackSelectedListener() {
        // Runs after a track choice: clears the chooser flag, adopts the returned channel as
        // current, persists it and refreshes the action labels.
        return (updateServer, channel) -> {
            isChooserFragmentOn = false;
            this.currentChannel = channel;
            updateCurrentChannel(updateServer);
            updateActionButtonLabel(getTrackGroupCode(C.TRACK_TYPE_TEXT), getTrackGroupCode(C.TRACK_TYPE_AUDIO),
                    getTrackGroupCode(C.TRACK_TYPE_VIDEO));
        };
    }

    /**
     * Saves the channel to the local database, pushes it into the glue and, only when requested,
     * saves settings on the server.
     */
    private void updateCurrentChannel(boolean updateServer) {
        ChannelDbModel dbChannel = DbModelMapperKt.mapChannelModel(currentChannel);
        DBManager.Companion.getInstance(getActivity()).updateChannel(dbChannel);
        mPlayerGlue.setCurrentChannel(currentChannel);
        mPlayerGlue.notifyDataHasChanged();

        if (updateServer) {
            SettingsHelper.saveSettingsOnServer();
        }
    }

    /**
     * Returns the index of the first renderer whose type matches. Example: if renderer 1 is the
     * audio renderer, TRACK_TYPE_AUDIO yields 1. It requires a non-null mPlayer.
     */
    private int getTrackGroupCode(int trackTypeConstant) {
        for (int i = 0; i < mPlayer.getRendererCount(); i++) {
            if (mPlayer.getRendererType(i) == trackTypeConstant) {

                return i;
            }
        }
        return NO_TRACKS_INCLUDED;
    }

    /**
     * Delivered only between onStart and onStop, while the fragment is registered with EventBus;
     * it also sets a static flag shared by every CustomPlaybackRowPresenter.
     */
    @Subscribe
    public void onDefaultSettingsChanged(DefaultSettingsChangedEvent event) {
        updateTrackSelections();
        CustomPlaybackRowPresenter.settingsChanged = true;
    }

    /**
     * Looks up the text, audio and video renderer indices once and passes them to the helper, the
     * glue's enable array and the button labels, so all three use the same indices.
     */
    public void updateTrackSelections() {
        int textGroupCode = getTrackGroupCode(C.TRACK_TYPE_TEXT);
        int audioGroupCode = getTrackGroupCode(C.TRACK_TYPE_AUDIO);
        int videoGroupCode = getTrackGroupCode(C.TRACK_TYPE_VIDEO);

        trackSelectionHelper.updateTrackSelections(textGroupCode, audioGroupCode, videoGroupCode);

        mPlayerGlue.setTrackConstantEnableArray(trackSelectionHelper.getTrackConstantEnableArray(textGroupCode, audioGroupCode,
                videoGroupCode));

        mPlayerGlue.notifyDataHasChanged();

        updateActionButtonLabel(textGroupCode, audioGroupCode, videoGroupCode);
    }

    /**
     * Labels come from the helper for the given renderer indices; the call returns early once
     * releasePlayer has cleared the helper.
     */
    private void updateActionButtonLabel(int textGroupCode, int audioGroupCode, int videoGroupCode) {
        if (trackSelectionHelper == null) {
            return;
        }

        String subtitleText = trackSelectionHelper.getCurrentPlayingSubName(textGroupCode);
        String audioText = trackSelectionHelper.getCurrentPlayingAudioName(audioGroupCode);
        String resolution = trackSelectionHelper.getCurrentPlayingResolution(videoGroupCode);
        SettingsManager settingsManager = new SettingsManager(audioText, resolution, subtitleText);
        playbackRowPresenter.updateActionButtonText(settingsManager);
    }

    /**
     * Aligns the EPG row at its bottom edge, pulled up by the controls' bottom padding through the
     * negative offset.
     */
    private ItemAlignmentFacet getEpgRowAlignmentFacet() {
        ItemAlignmentFacet itemAlignment = new ItemAlignmentFacet();
        ItemAlignmentFacet.ItemAlignmentDef alignDef = new ItemAlignmentFacet.ItemAlignmentDef();
        alignDef.setItemAlignmentOffset(-getResources().getDimensionPixelSize(R.dimen.lb_playback_controls_padding_bottom));
        alignDef.setItemAlignmentOffsetPercent(100f);
        itemAlignment.setAlignmentDefs(new ItemAlignmentFacet.ItemAlignmentDef[]{alignDef});
        return itemAlignment;
    }


    /**
     * initPlaybackRowPresenter hands this listener to each new playback row presenter and
     * showControlsOverlay uses it to request focus.
     */
    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener keyListener) {
        controlsKeyListener = keyListener;
    }

    class MultilanguageListener implements VideoPlayerGlue.OnMultilanguageClickedListener {
        @Override
        public void onActionViewClicked(int trackTypeConstant) {
            showChannelChooser(trackTypeConstant);
        }
    }

    /**
     * Only format changes are handled; they update the resolution label from the format actually
     * being downloaded.
     */
    private final class MediaSourceEventListener implements com.google.android.exoplayer2.source.MediaSourceEventListener {

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                MediaLoadData mediaLoadData) {
            Format format = mediaLoadData.trackFormat;
            // Formats with no known width or height leave the label unchanged.
            if (format == null || format.width == -1 || format.height == -1) {
                return;
            }

            String resolution = trackSelectionHelper.getCurrentPlayingResolution(format);

            // When the helper reports an undetermined resolution, the label becomes the
            // upper-cased auto string plus the height, e.g. a height of 720 appends " (720p)".
            if (DemoUtil.checkIfVideoIsUndetermined(resolution) && format.height != -1) {
                resolution = getString(R.string.auto).toUpperCase() + " (" + format.height + "p)";
            }
            playbackRowPresenter.updateActionButtonText(new SettingsManager(null, resolution, null));
        }
    }

    /**
     * Measured with a Firebase trace. It acts only while the overlay is hidden: it shows the row
     * and clock, sets the alignment percent, selects the playing programme's card and refreshes
     * nearby cards, then shows the overlay.
     */
    public void showControlsOverlay(boolean runAnimation, int currentRowPresenterPercentVisibility) {
        Trace miniEpgLoad = FirebasePerformance.startTrace(TraceHelperKt.MINI_EPG);

        if (!isControlsOverlayVisible()) {
            if (playbackRowPresenter != null) {
                playbackRowPresenter.showRow(true);
                playbackRowPresenter.onViewAppear(true);
                playbackRowPresenter.updateSeekbarStartEndTime(mVideo);
            }

            toggleClock(3);

            changeItemAlignmentOffsetPercentForPlaybackRow(currentRowPresenterPercentVisibility);

            if (mVideo != null && mPlaylist.getPlaylist() != null) {
                int currentPosition = mPlaylist.findCurrentPosition(mVideo);
                mEpgRowPresenter.setSelectedPosition(currentPosition);

                HorizontalGridView gridView = this.mEpgRowPresenter.getGridView();
                if (gridView != null) {
                    int visibleItemCount = gridView.getChildCount();
                    // Refreshes up to two screens of cards around the current one. Example:
                    // position 10 with 5 visible children gives start 5 and count min(10, size -
                    // 5), so with 12 programmes it refreshes 7.
                    int start = Math.max(currentPosition - visibleItemCount, 0);
                    int count = Math.min(visibleItemCount * 2, mPlaylist.getPlaylist().size() - start);
                    mEpgRow.getAdapter()
                            .notifyItemRangeChanged(start, count);
                }
            }

            // Selects the playback row without a scroll animation before the overlay appears.
            setSelectedPosition(0, false);

            restartTimeAndDateTimer();

            if (controlsKeyListener != null) {
                controlsKeyListener.requestFocus(true);
            }

            super.showControlsOverlay(runAnimation);
        }

        miniEpgLoad.stop();
    }

    // Does nothing to prevent auto hide
    @Override
    public void tickle() {

    }

    /**
     * The request is ignored, so auto-hide cannot be switched through this fragment.
     */
    @Override
    public void setControlsOverlayAutoHideEnabled(boolean enabled) {
    }

    /**
     * Listener allowing the application to receive errors from the video player.
     */
    public interface PlayerErrorListener {
        /**
         * Called when there is an error from the video player.
         *
         * @param e The error from the player.
         */
        void onPlayerError(Exception e);
    }

    /**
     * Receives the player errors forwarded from onPlayerError, after the position has been saved.
     */
    public void setPlayerErrorListener(PlayerErrorListener listener) {
        mPlayerErrorListener = listener;
    }

    /**
     * Returns -1 when no glue exists, such as after releasePlayer or before the first play.
     */
    public long getCurrentPosition() {
        if (mPlayerGlue == null) return -1;
        return mPlayerGlue.getCurrentPosition();
    }

    /**
     * updateServer tells the receiver whether the changed channel settings should also be saved on
     * the server.
     */
    public interface OnTrackSelectedListener {
        void onTrackUpdated(boolean updateServer, ChannelItem newChannel);
    }
}
