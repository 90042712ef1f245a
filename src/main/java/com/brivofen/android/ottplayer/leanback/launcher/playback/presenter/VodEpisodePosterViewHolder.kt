/*
 * Holds the views of one episode poster card and fills them from an EPGVOD. The thumbnail is
 * loaded through EPGInfoUtil.loadCover from a path built on the episode id. The title shows the
 * episode number, and two image views reflect the access value. bind fills these views for an
 * episode, and unbind clears the image and resets both access views so a recycled card carries
 * nothing over.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.utils.EPGInfoUtil
import com.brivofen.android.ottplayer.utils.showOrHide
import com.brivofen.android.ottplayer.utils.setImageResOrHide

class VodEpisodePosterViewHolder(
    root: View
) : Presenter.ViewHolder(root) {

    private val cardThumbnailImage: ImageView = root.findViewById<ImageView>(R.id.bbox_vod_poster_episode_card_image_view)
    private val episodeTitle: TextView = root.findViewById<TextView>(R.id.bbox_vod_episode_title)
    private val paidAccessOverlay: ImageView = root.findViewById<ImageView>(R.id.bbox_iv_no_access_icon)
    private val noAccessIcon: ImageView = root.findViewById<ImageView>(R.id.bbox_iv_paid_channel_overlay)

    fun bind(epg: EPGVOD) {

        // Math.floor(30.0) converted to Long is 30, and the %05d format turns it into 00030, the
        // final path segment after the episode id.
        val thumbnail = "https://play.vod-host.example/v1//tumblrs/vod/${epg.id}/${String.format("%05d", Math.floor(30.toDouble()).toLong())}"

        // If the load fails, the no_info_thumbnail drawable is shown through the error option.
        EPGInfoUtil.loadCover(view.context, epg, thumbnail,
            cardThumbnailImage,
            RequestOptions()
                .error(R.drawable.no_info_thumbnail))

        //Episode title
        epg.numeration?.episodeNumber?.let {
            // Set only when numeration and episodeNumber are both non-null, otherwise the TextView
            // keeps whatever text it had before.
            episodeTitle.text = view.context.getString(
                R.string.bbox_vod_episode,
                it
            )
        }

        handleAccessVisibility(epg)
    }

    private fun handleAccessVisibility(epg: EPGVOD) {
        // An access of 0 shows the overlay and gives the icon the paid drawable, and any other
        // value hides the overlay and passes 0 to setImageResOrHide.
        paidAccessOverlay.showOrHide(epg.access == 0)

        val icon = if(epg.access == 0) R.drawable.ic_bbox_paid_channel else 0
        noAccessIcon.setImageResOrHide(icon)
    }

    fun unbind() {
        // Clears the image, hides the overlay and passes 0 to the icon, matching the non-paid
        // state set in handleAccessVisibility, until bind runs again.
        cardThumbnailImage.setImageDrawable(null)
        paidAccessOverlay.showOrHide(false)
        noAccessIcon.setImageResOrHide(0)
    }

}
