/*
 * Bridges an ExoPlayer Player to leanback's playback glue. The glue calls play, pause, seekTo and
 * the getters, and the adapter answers through the PlayerAdapter Callback. A PlayerListener, added
 * while the adapter is attached to a host, turns player events and SurfaceHolder changes into
 * those callbacks. While progress updating is on, the adapter reposts itself on its handler every
 * updatePeriodMs. Prepared means not idle, plus a live surface when the host is a
 * SurfaceHolderGlueHost, and that state is reported only when it flips.
 */
package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

/**
 * Leanback {@link PlayerAdapter} over an ExoPlayer {@link Player}, after the ExoPlayer leanback
 * extension. It also prepares HLS streams itself ({@link #setDataSource}): each request carries the
 * access token as a Bearer header, and the glue's duration is the programme's length, while
 * {@link #getRealDuration()} is what the stream holds so far.
 */
public final class LeanbackPlayerAdapter extends PlayerAdapter implements Runnable {

    /**
     * Given to Util.getUserAgent, whose result the HTTP factory sends as the User-Agent of each
     * stream request.
     */
    private static final String USER_AGENT_APP_NAME = "MediaHub";
    private static final String AUTHORIZATION = "Authorization";
    /**
     * Ends in a space, so the token follows it directly in the header value.
     */
    private static final String BEARER = "Bearer ";

    private final Context context;
    private final Player player;
    /**
     * Uses the constructing thread's looper, or the main looper when that thread has none; run()
     * is posted here.
     */
    private final Handler handler;
    private final PlayerListener playerListener;
    private final int updatePeriodMs;
    @Nullable
    private final DefaultBandwidthMeter bandwidthMeter;

    private ControlDispatcher controlDispatcher;
    @Nullable
    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    private boolean hasSurface;
    /**
     * The prepared value last sent to the callback, starting false, so that only flips are
     * reported.
     */
    private boolean lastNotifiedPreparedState;

    /** Programme length given with the data source, in ms; -1 when none was given. */
    private long dataSourceDuration = -1;
    @Nullable
    private DefaultHttpDataSourceFactory httpDataSourceFactory;
    @Nullable
    private MediaSource mediaSource;

    public LeanbackPlayerAdapter(Context context, Player player, int updatePeriodMs) {
        this(context, player, null, updatePeriodMs);
    }

    public LeanbackPlayerAdapter(Context context, Player player, @Nullable DefaultBandwidthMeter bandwidthMeter, int updatePeriodMs) {
        this.context = context;
        this.player = player;
        this.bandwidthMeter = bandwidthMeter;
        this.updatePeriodMs = updatePeriodMs;
        handler = Util.createHandlerForCurrentOrMainLooper();
        playerListener = new PlayerListener();
        controlDispatcher = new DefaultControlDispatcher();
    }

    public void setControlDispatcher(@Nullable ControlDispatcher controlDispatcher) {
        // Passing null goes back to a default dispatcher instead of storing null.
        this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    /** Plays uri (an HLS playlist) from its start; duration is the programme's length in ms. */
    public void setDataSource(Uri uri, long duration) {
        setDataSource(uri, duration, -1);
    }

    /** Plays uri (an HLS playlist) from position (ms; from its start when negative). */
    public void setDataSource(Uri uri, long duration, long position) {
        // Stored before the callback below, so getDuration already answers with it. Example: a
        // duration of 3600000 shows one hour even while the stream holds ten minutes; 0 or -1
        // leaves the length to the player.
        dataSourceDuration = duration;
        DefaultHttpDataSourceFactory httpFactory = new DefaultHttpDataSourceFactory(
                Util.getUserAgent(context, USER_AGENT_APP_NAME), bandwidthMeter);
        // A fresh factory is built on each call, so the header holds the access token that is
        // current at this moment.
        httpFactory.getDefaultRequestProperties().set(AUTHORIZATION,
                BEARER + AuthenticationManager.getInstance().getLoginData().getAccessToken());
        httpDataSourceFactory = httpFactory;
        // DefaultDataSourceFactory hands network URIs to the HTTP factory and reads local ones,
        // such as file URIs, itself.
        MediaSource source = new HlsMediaSource.Factory(new DefaultDataSourceFactory(context, bandwidthMeter, httpFactory))
                .createMediaSource(MediaItem.fromUri(uri));
        mediaSource = source;
        // Only ExoPlayer takes a MediaSource. Any other Player gets a plain MediaItem built from
        // uri, without the HLS source and header made above.
        if (player instanceof ExoPlayer) {
            if (position >= 0) {
                ((ExoPlayer) player).setMediaSource(source, position);
            } else {
                ((ExoPlayer) player).setMediaSource(source);
            }
        } else {
            // C.TIME_UNSET asks for the default start position. Example: position -1 becomes
            // C.TIME_UNSET, and 90000 starts 90 s in.
            player.setMediaItem(MediaItem.fromUri(uri), position >= 0 ? position : C.TIME_UNSET);
        }
        player.prepare();
        Callback callback = getCallback();
        // The callback is null until the glue attaches, so the notice is skipped before that.
        if (callback != null) {
            callback.onDurationChanged(this);
        }
    }

    /** The media source last prepared by {@link #setDataSource}, or null. */
    @Nullable
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    /** The HTTP factory (with its Bearer header) of the last {@link #setDataSource}, or null. */
    @Nullable
    public DefaultHttpDataSourceFactory getHttpDataSourceFactory() {
        return httpDataSourceFactory;
    }

    /** The length that the player reports for the stream, or -1 while unknown. */
    public long getRealDuration() {
        long durationMs = player.getDuration();
        // Example: C.TIME_UNSET, before the player knows the length, gives -1; a known 600000 is
        // returned as it is.
        return durationMs == C.TIME_UNSET ? -1 : durationMs;
    }

    @Override
    public void onAttachedToHost(@NonNull PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = ((SurfaceHolderGlueHost) host);
            surfaceHolderGlueHost.setSurfaceHolderCallback(playerListener);
        }
        // Reports the current state before listening, so the glue starts in step even if the
        // player was already playing.
        notifyStateChanged();
        player.addListener(playerListener);
    }

    @Override
    public void onDetachedFromHost() {
        // Undoes onAttachedToHost in reverse order, then tells the glue that playback is not
        // buffering and refreshes its play and prepared state.
        player.removeListener(playerListener);
        if (surfaceHolderGlueHost != null) {
            surfaceHolderGlueHost.setSurfaceHolderCallback(null);
            surfaceHolderGlueHost = null;
        }
        // Cleared so that a later attach to a surface host counts as prepared only after a new
        // surfaceCreated.
        hasSurface = false;
        Callback callback = getCallback();
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        maybeNotifyPreparedStateChanged(callback);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // Removing first means that enabling twice still leaves a single loop, and disabling stops
        // the next repost.
        handler.removeCallbacks(this);
        if (enabled) {
            handler.post(this);
        }
    }

    @Override
    public boolean isPlaying() {
        int playbackState = player.getPlaybackState();
        // Buffering with playWhenReady set counts as playing. Idle or ended never counts, whatever
        // playWhenReady is.
        return playbackState != Player.STATE_IDLE
                && playbackState != Player.STATE_ENDED
                && player.getPlayWhenReady();
    }

    @Override
    public long getDuration() {
        // Example: 0 or -1 fails this test, and the stream's own length answers instead.
        if (dataSourceDuration > 0) {
            return dataSourceDuration;
        }
        return getRealDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentPosition();
    }

    @Override
    public void play() {
        // From idle, such as after an error, the player is prepared again. From ended, it seeks to
        // the current window's default position, so playback restarts. The callback hears of the
        // change only when the dispatcher carried it out.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            controlDispatcher.dispatchPrepare(player);
        } else if (player.getPlaybackState() == Player.STATE_ENDED) {
            controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
        }
        if (controlDispatcher.dispatchSetPlayWhenReady(player, true)) {
            getCallback().onPlayStateChanged(this);
        }
    }

    @Override
    public void pause() {
        if (controlDispatcher.dispatchSetPlayWhenReady(player, false)) {
            getCallback().onPlayStateChanged(this);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public boolean isPrepared() {
        // Example: a ready player on a surface host whose surface has not been created yet is not
        // prepared.
        return player.getPlaybackState() != Player.STATE_IDLE
                && (surfaceHolderGlueHost == null || hasSurface);
    }

    // Runnable: periodic progress updates while enabled.

    @Override
    public void run() {
        // Reports both positions and then reposts itself, so it repeats every updatePeriodMs until
        // setProgressUpdatingEnabled(false) removes it.
        Callback callback = getCallback();
        callback.onCurrentPositionChanged(this);
        callback.onBufferedPositionChanged(this);
        handler.postDelayed(this, updatePeriodMs);
    }

    /* package */ void setVideoSurface(@Nullable Surface surface) {
        hasSurface = surface != null;
        player.setVideoSurface(surface);
        maybeNotifyPreparedStateChanged(getCallback());
    }

    /* package */ void notifyStateChanged() {
        // Prepared state goes first, then play and buffering state, and completion only on
        // STATE_ENDED. This runs on attachment and on every playback state change.
        int playbackState = player.getPlaybackState();
        Callback callback = getCallback();
        maybeNotifyPreparedStateChanged(callback);
        callback.onPlayStateChanged(this);
        callback.onBufferingStateChanged(this, playbackState == Player.STATE_BUFFERING);
        if (playbackState == Player.STATE_ENDED) {
            callback.onPlayCompleted(this);
        }
    }

    /**
     * Example: false then true fires once, and later calls that still find true fire nothing.
     */
    private void maybeNotifyPreparedStateChanged(Callback callback) {
        boolean isPrepared = isPrepared();
        if (lastNotifiedPreparedState != isPrepared) {
            lastNotifiedPreparedState = isPrepared;
            callback.onPreparedStateChanged(this);
        }
    }

    private final class PlayerListener implements Player.Listener, SurfaceHolder.Callback {

        // SurfaceHolder.Callback implementation.

        @Override
        public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
            setVideoSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Do nothing.
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
            setVideoSurface(null);
        }

        // Player.Listener implementation.

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            notifyStateChanged();
        }

        @Override
        public void onPlayerError(@NonNull ExoPlaybackException exception) {
            Callback callback = getCallback();
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            callback.onError(LeanbackPlayerAdapter.this, exception.type,
                    String.valueOf(exception.getMessage()));
        }

        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
            Callback callback = getCallback();
            // A new timeline can bring a new length as well as new positions, so all three are
            // reported.
            callback.onDurationChanged(LeanbackPlayerAdapter.this);
            callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                            @NonNull Player.PositionInfo newPosition, int reason) {
            Callback callback = getCallback();
            // A seek or jump moves the position without changing the timeline, so only the
            // positions are reported.
            callback.onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            callback.onBufferedPositionChanged(LeanbackPlayerAdapter.this);
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            // Scale width by the pixel ratio, as the leanback glue expects square pixels.
            int scaledWidth = Math.round(videoSize.width * videoSize.pixelWidthHeightRatio);
            // Example: a width of 720 with a ratio of 1.333 is reported as 960; a ratio of 1 keeps
            // the width.
            getCallback().onVideoSizeChanged(LeanbackPlayerAdapter.this, scaledWidth, videoSize.height);
        }
    }
}
