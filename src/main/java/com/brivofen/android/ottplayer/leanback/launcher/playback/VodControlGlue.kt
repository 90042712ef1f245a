/*
 * Builds the Leanback transport glue for a video-on-demand item. The constructor reads the server
 * time once to decide whether the item is still upcoming and whether any episode is valid right
 * now. onCreateRowPresenter puts a movie or series description presenter under a custom transport
 * row presenter. setControlsRow replaces the default primary actions with a coming-soon or prepare
 * action, plus a seasons action when it applies. The base class's play/pause action is kept in
 * playPauseAction so the fragment can add it back once the stream is prepared.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.content.Context

import androidx.fragment.app.FragmentManager
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.lifecycle.LiveData

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.leanback.LeanbackPlayerAdapter
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.ComingSoonAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.PrepareAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.actions.SeasonsAction
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodPlaybackTransportRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.VodPlayerActionsPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.details.VodMovieDetailsDescriptionPresenter
import com.brivofen.android.ottplayer.leanback.launcher.playback.presenter.details.VodSeriesDetailsDescriptionPresenter
import com.brivofen.android.ottplayer.utils.isComingSoon
import com.brivofen.android.ottplayer.utils.isMovie
import com.brivofen.android.ottplayer.utils.validFromTimestamp

import java.util.concurrent.TimeUnit

class VodControlGlue(
    context: Context,
    playerAdapter: LeanbackPlayerAdapter,
    private val epg: EPGVOD,
    private val childFragmentManager: FragmentManager,
    private val vodViewState: LiveData<VodViewState>,
    private val epgReloadListener: EpgReloadListener
) : PlaybackTransportControlGlue<LeanbackPlayerAdapter>(context, playerAdapter) {
    /**
     * Taken from the base class's default primary actions in setControlsRow. It stays null if the
     * first default action is not a PlayPauseAction.
     */
    var playPauseAction: PlayPauseAction? = null

    /**
     * Both flags are fixed in init from a single server-time reading, so they do not change while
     * this glue exists.
     */
    val isComingSoon: Boolean
    private val needSeasonsAction: Boolean

    init {
        val currentTimeInSecconds = ServerTimeHelper.getCurrentTimeInSecconds()
        isComingSoon = epg.isComingSoon(currentTimeInSecconds)
        // Seasons are offered only when some episode is currently valid
        needSeasonsAction = epg.epgs?.any {
            // An episode counts as current when now lies within [validFrom, valid], both ends
            // included. For example, with validFrom 100 and valid 200, now = 200 passes and now =
            // 201 fails. A null epgs list makes the comparison with true fail, so the flag is
            // false.
            currentTimeInSecconds <= it.valid && it.validFrom <= currentTimeInSecconds
        } == true
    }

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        // setGlue links the presenter back to this glue so it can drive the controls.
        val playbackRowPresenter = VodPlaybackTransportRowPresenter(context.resources).apply {
            setGlue(this@VodControlGlue)
        }

        (if (epg.isMovie()) {
            VodMovieDetailsDescriptionPresenter(epg, this, vodViewState)
        } else {
            // Only the series presenter receives the fragment manager, the episode reload listener
            // and the seasons flag.
            VodSeriesDetailsDescriptionPresenter(
                epg,
                this,
                childFragmentManager,
                vodViewState,
                epgReloadListener,
                needSeasonsAction
            )
        }).also {
            playbackRowPresenter.setDescriptionPresenter(it)
        }
        return playbackRowPresenter
    }

    override fun setControlsRow(controlsRow: PlaybackControlsRow?) {
        val adapter = ArrayObjectAdapter(
            VodPlayerActionsPresenter()
        ).apply {
            // The base class fills in its default primary actions only so the play/pause instance
            // can be captured. The list is then cleared, so none of the defaults are shown until
            // the fragment rebuilds it.
            onCreatePrimaryActions(this)
            // This assumes play/pause is the first default action; the as? cast leaves null
            // otherwise.
            playPauseAction = get(0) as? PlayPauseAction
            clear()
            if (isComingSoon) {
                val msg = context.resources.getString(
                    R.string.coming_soon_format,
                    FormatterHelper.getMonthFormat(TimeUnit.SECONDS.toMillis(epg.validFromTimestamp))
                )
                add(
                    ComingSoonAction(
                        context,
                        msg
                    )
                )
            } else {
                add(PrepareAction(context))
            }
            // The seasons action is offered only for series that have a currently valid episode.
            if (!epg.isMovie() && needSeasonsAction) {
                add(SeasonsAction(context))
            }
        }
        // The adapter is attached before delegating, so the base class receives a row that already
        // holds these actions.
        controlsRow?.primaryActionsAdapter = adapter
        super.setControlsRow(controlsRow)
    }
}
