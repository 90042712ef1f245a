/*
 * Creates episode poster cards from a layout and hands binding and unbinding to
 * VodEpisodePosterViewHolder. Only an EPGVOD item bound to that holder type is filled in, and any
 * other item or holder leaves the card unchanged.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD

class VodEpisodePosterPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val inflater = LayoutInflater.from(parent?.context)
        // attachToRoot is false, because the leanback list adds the card view to its parent
        // itself.
        val rootView = inflater.inflate(R.layout.bbox_vod_episode_poster_card, parent, false)
        return VodEpisodePosterViewHolder(root = rootView)
    }

    /**
     * Both safe casts must succeed before bind runs, so a null item does nothing.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder as? VodEpisodePosterViewHolder)?.let { holder ->
            (item as? EPGVOD)?.let { epg ->
                holder.bind(epg)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as? VodEpisodePosterViewHolder)?.unbind()
    }
}
