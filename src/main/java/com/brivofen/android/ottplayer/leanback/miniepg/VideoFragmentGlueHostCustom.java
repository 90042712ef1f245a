/*
 * Everything but the surface comes from PlaybackSupportFragmentGlueHost; setSurfaceHolderCallback
 * forwards the player adapter's callback to the wrapped fragment.
 */
package com.brivofen.android.ottplayer.leanback.miniepg;

import android.view.SurfaceHolder;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.brivofen.android.ottplayer.leanback.PlaybackFragment;

/**
 * Glue host over the legacy PlaybackFragment that also hands the player adapter the fragment's
 * video surface, as leanback's VideoSupportFragmentGlueHost does for a VideoSupportFragment.
 */
public class VideoFragmentGlueHostCustom extends PlaybackSupportFragmentGlueHost implements SurfaceHolderGlueHost {

    /**
     * Kept as a PlaybackFragment so that setSurfaceHolderCallback can reach the fragment's own
     * method.
     */
    private final PlaybackFragment fragment;

    public VideoFragmentGlueHostCustom(PlaybackFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @Override
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        fragment.setSurfaceHolderCallback(callback);
    }
}
