/*
 * A Leanback transport row presenter that fades the playback controls and the progress and time
 * views in step with the player's prepared state. On bind it hides the seek bar and time labels,
 * fades the control bar in, and registers a PlayerCallback on the current PlaybackGlue. When
 * preparation changes, the callback fades the controls out, then after the fade duration shows or
 * hides the progress views. setGlue must run before a row is bound, because binding without a glue
 * registers nothing. Callbacks are stored per view holder so unbind and a glue swap can detach
 * them.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.utils.setVisibilityAnimated

/**
 * Milliseconds added to the fade duration before the delayed step runs, so it starts after the
 * fade-out ends; a 300 ms fade gives a 350 ms delay.
 */
private const val ANIMATION_ARTIFICIAL_DELAY_OFFSET = 50

class VodPlaybackTransportRowPresenter(private val resources: Resources): PlaybackTransportRowPresenter() {

    private val marginStart = resources.getDimensionPixelSize(R.dimen.launcher_browse_padding_start)
    /**
     * Filled in onBindRowViewHolder and read in onUnbindRowViewHolder; setGlue removes every entry
     * from the old glue and then empties the map.
     */
    private val callbacks: MutableMap<ViewHolder, PlaybackGlue.PlayerCallback> = mutableMapOf()
    private var glue: PlaybackGlue? = null
    /**
     * Last holder passed to initializeRowViewHolder; requestProgressBarFocus and
     * areControlsFocused look up views through it.
     */
    private var vh: RowPresenter.ViewHolder? = null

    override fun initializeRowViewHolder(vh: RowPresenter.ViewHolder?) {
        super.initializeRowViewHolder(vh)
        updateLayoutMargins(vh)
        this.vh = vh
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder?, item: Any?) {
        super.onBindRowViewHolder(holder, item)
        // Without a glue the base binding stands and no progress view is hidden or callback added.
        val glue = glue ?: return
        val playbackTransportViewHolder = holder as ViewHolder
        val seekbar: View? = playbackTransportViewHolder.view.findViewById(
            androidx.leanback.widget.R.id.playback_progress)
        val total: View? = playbackTransportViewHolder.view.findViewById(
            androidx.leanback.widget.R.id.total_time)
        val current: View? = playbackTransportViewHolder.view.findViewById(
            androidx.leanback.widget.R.id.current_time)
        val separate: View? = playbackTransportViewHolder.view.findViewById(
            androidx.leanback.widget.R.id.separate_time)
        val controls:LinearLayout? = playbackTransportViewHolder.view.findViewById(
            androidx.leanback.widget.R.id.control_bar)

        // Progress and time views start hidden and appear only through the callback once the glue
        // reports prepared.
        seekbar?.visibility = View.INVISIBLE
        current?.visibility = View.INVISIBLE
        separate?.visibility = View.INVISIBLE
        total?.visibility = View.INVISIBLE
        controls?.setVisibilityAnimated(View.VISIBLE, R.animator.vod_fade_in)

        // Delayed work is posted to the main looper because it changes views.
        val mainHandler = Handler(Looper.getMainLooper())

        val callback = object: PlaybackGlue.PlayerCallback() {
            override fun onPreparedStateChanged(glue: PlaybackGlue) {
                val animationDuration = playbackTransportViewHolder.view.resources.getInteger(
                        R.integer.bbox_vod_fade_animation_duration).toLong()
                // Controls fade out only if visible and the glue is now prepared; otherwise they
                // stay as they are.
                if (controls?.visibility == View.VISIBLE && glue.isPrepared) {
                    controls.setVisibilityAnimated(View.INVISIBLE, R.animator.vod_fade_out)
                }
                // Run after the controls fade has finished
                mainHandler.postDelayed( {
                    // Prepared selects VISIBLE with the fade-in animator, not prepared selects
                    // INVISIBLE with the fade-out animator, and all four progress views use the
                    // pair.
                    val visibility: Pair<Int, Int> = if (glue.isPrepared) {
                        View.VISIBLE to R.animator.vod_fade_in
                    } else {
                        View.INVISIBLE to R.animator.vod_fade_out
                    }

                    // Controls hidden by the earlier fade-out come back together with the progress
                    // row.
                    if (controls?.visibility == View.INVISIBLE && glue.isPrepared) {
                        controls.setVisibilityAnimated(View.VISIBLE, R.animator.vod_fade_in)
                    }
                    seekbar?.setVisibilityAnimated(visibility.first, visibility.second)
                    current?.setVisibilityAnimated(visibility.first, visibility.second)
                    separate?.setVisibilityAnimated(visibility.first, visibility.second)
                    total?.setVisibilityAnimated(visibility.first, visibility.second)
                }, animationDuration + ANIMATION_ARTIFICIAL_DELAY_OFFSET)
            }
        }
        glue.addPlayerCallback(callback)
        callbacks[playbackTransportViewHolder] = callback
    }

    override fun onUnbindRowViewHolder(holder: RowPresenter.ViewHolder?) {
        val playbackTransportViewHolder: ViewHolder = holder as ViewHolder
        val callback = callbacks[playbackTransportViewHolder]
        glue?.removePlayerCallback(callback)
        super.onUnbindRowViewHolder(holder)
    }

    fun setGlue(glue: PlaybackGlue) {
        // Setting the same glue again returns early, so existing callbacks stay registered.
        if (this.glue == glue) {
            return
        }
        // Callbacks are detached from the old glue before the swap; rows already bound get no
        // callback on the new glue until they are bound again.
        for (pair in callbacks.entries) {
            this.glue?.removePlayerCallback(pair.value)
        }
        callbacks.clear()
        this.glue = glue
    }

    fun requestProgressBarFocus() {
        vh?.view?.findViewById<View>(androidx.leanback.widget.R.id.playback_progress)?.requestFocus()
    }

    /**
     * Null when no holder has been initialized or the control bar is not found.
     */
    fun areControlsFocused(): Boolean? {
        return vh?.view?.findViewById<View>(
                androidx.leanback.widget.R.id.control_bar)?.hasFocus()
    }

    /**
     * Aligns the control bar and progress bar with the launcher's start padding and trims the
     * controls card padding.
     */
    private fun updateLayoutMargins(vh: RowPresenter.ViewHolder?) {
        run {
            vh?.view?.findViewById<LinearLayout>(androidx.leanback.widget.R.id.control_bar)?.let {
                val layoutParams = (it.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Only the start margin is replaced; the other margins are kept.
                    setMargins(this@VodPlaybackTransportRowPresenter.marginStart, topMargin, marginEnd, bottomMargin)
                }
                it.layoutParams = layoutParams
            }
        }

        run {
            vh?.view?.findViewById<LinearLayout>(androidx.leanback.widget.R.id.controls_card)?.let {
                // Zeroes the horizontal and bottom padding of the controls card while keeping its
                // top padding.
                it.setPadding(0, it.paddingTop, 0, 0)
            }
        }

        run {
            vh?.view?.findViewById<View>(androidx.leanback.widget.R.id.playback_progress)?.let {
                val layoutParams = (it.layoutParams as RelativeLayout.LayoutParams).apply {
                    // The progress bar gets the same start margin and 5 px more top margin.
                    setMargins(this@VodPlaybackTransportRowPresenter.marginStart, topMargin + 5, rightMargin, bottomMargin)
                }
                it.layoutParams = layoutParams
            }
        }
    }
}
