/*
 * Extends leanback's transport-control glue with the state that the mini EPG row shows. Whoever
 * drives playback stores the channel, the current, next and previous programmes and the track
 * flags through the setters. It then calls notifyDataHasChanged so the row is bound again. The two
 * listeners, fixed at construction, carry the row's clicks back to the caller.
 */
package com.brivofen.android.ottplayer.leanback;

import android.app.Activity;
import android.util.SparseBooleanArray;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackRowPresenter;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

/**
 * Glue of the legacy player: the player adapter's transport controls shown by the mini EPG row
 * (CustomPlaybackRowPresenter), which reads the playing channel, the current, next and previous
 * programmes and the track types that can be chosen from this glue.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {

    /** Moves along the playlist of the mini EPG. */
    public interface OnActionClickedListener {
        void onPrevious();

        void onNext();

        void onViewHovered(String viewName);
    }

    /** Opens the chooser of one track type (a C.TRACK_TYPE_* constant). */
    public interface OnMultilanguageClickedListener {
        void onActionViewClicked(int trackTypeConstant);
    }

    /**
     * Both listeners are fixed at construction and handed out by the getters to whoever binds the
     * row.
     */
    private final OnActionClickedListener mActionListener;
    private final OnMultilanguageClickedListener mMultilanguageListener;

    /**
     * The programme and channel fields stay null until set. The glue only stores them and derives
     * nothing from the player.
     */
    private EPG currentEpg;
    private EPG nextEpg;
    private EPG previousEpg;
    private ChannelItem currentChannel;
    /**
     * Track flags keyed by track type constant; null until setTrackConstantEnableArray is called.
     */
    private SparseBooleanArray trackConstantEnableArray;

    public VideoPlayerGlue(Activity context, LeanbackPlayerAdapter playerAdapter,
                           OnActionClickedListener actionListener,
                           OnMultilanguageClickedListener multilanguageListener) {
        super(context, playerAdapter);
        mActionListener = actionListener;
        mMultilanguageListener = multilanguageListener;
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        // Replaces leanback's default row presenter, so the mini EPG presenter draws the controls
        // row.
        return new CustomPlaybackRowPresenter();
    }

    /** Asks the host to bind the controls row again, so the mini EPG shows the current values. */
    public void notifyDataHasChanged() {
        // With no host, before attachment or after detach, nothing is redrawn. The setters do not
        // call this themselves, so call it after changing values.
        PlaybackGlueHost host = getHost();
        if (host != null) {
            host.notifyPlaybackRowChanged();
        }
    }

    public OnActionClickedListener getmActionListener() {
        return mActionListener;
    }

    public OnMultilanguageClickedListener getmMultilanguageListener() {
        return mMultilanguageListener;
    }

    public EPG getCurrentEpg() {
        return currentEpg;
    }

    public void setCurrentEpg(EPG currentEpg) {
        this.currentEpg = currentEpg;
    }

    public EPG getNextEpg() {
        return nextEpg;
    }

    public void setNextEpg(EPG nextEpg) {
        this.nextEpg = nextEpg;
    }

    public EPG getPreviousEpg() {
        return previousEpg;
    }

    public void setPreviousEpg(EPG previousEpg) {
        this.previousEpg = previousEpg;
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
    }

    public SparseBooleanArray getTrackConstantEnableArray() {
        return trackConstantEnableArray;
    }

    /**
     * Stores the array itself, so later changes to it show at the next bind.
     */
    public void setTrackConstantEnableArray(SparseBooleanArray trackConstantEnableArray) {
        this.trackConstantEnableArray = trackConstantEnableArray;
    }
}
