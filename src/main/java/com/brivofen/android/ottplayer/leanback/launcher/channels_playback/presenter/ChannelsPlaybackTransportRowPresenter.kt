package com.brivofen.android.ottplayer.leanback.launcher.channels_playback.presenter

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter

/**
 * Ends with a slash so a path segment can be appended directly.
 */
private const val TUMBLRS_ENDPOINT = "https://media.example/v1/tumblrs/"

/**
 * Transport row of the live player: the leanback row with the channel description on top, and
 * access to its progress bar so the fragment can focus it and ask whether it holds the focus.
 */
class ChannelsPlaybackTransportRowPresenter(descriptionPresenter: Presenter) : PlaybackTransportRowPresenter() {

    private var rowViewHolder: RowPresenter.ViewHolder? = null

    init {
        setDescriptionPresenter(descriptionPresenter)
    }

    private val progressBar: View?
        get() = rowViewHolder?.view?.findViewById(androidx.leanback.R.id.playback_progress)

    val isProgressBarFocused: Boolean
        get() = progressBar?.hasFocus() ?: false

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        val viewHolder = super.createRowViewHolder(parent)
        rowViewHolder = viewHolder
        return viewHolder
    }

    fun focusProgressBar() {
        progressBar?.requestFocus()
    }
}
