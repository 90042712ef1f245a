/*
 * Inflates card_vod_poster and binds by item type. An EPGVOD loads its poster through Glide and
 * shows its title. A Pair shows its second value as the image, with title and overlay hidden. Any
 * other item leaves the card untouched. Unbinding drops the image.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.utils.showOrHide

/**
 * Poster card of the video library: an EPGVOD shows its poster and title (with the paid overlay
 * when the user has no access), and a Pair whose second value is a Drawable is a "view all" card
 * showing that drawable.
 */
class VideoLibraryPosterPresenter : Presenter() {

    class PosterViewHolder(root: View) : Presenter.ViewHolder(root) {
        val poster: ImageView = root.findViewById(R.id.vod_poster_image)
        val title: TextView = root.findViewById(R.id.vod_poster_title)
        val paidOverlay: ImageView = root.findViewById(R.id.vod_poster_paid_overlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        PosterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.card_vod_poster, parent, false)
        )

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val holder = viewHolder as? PosterViewHolder ?: return
        when (item) {
            is EPGVOD -> {
                // Placeholder and error use the same drawable, so a missing or failed poster shows
                // no_info_cover.
                Glide.with(holder.view.context)
                    .load(item.poster)
                    .apply(RequestOptions().placeholder(R.drawable.no_info_cover).error(R.drawable.no_info_cover))
                    .into(holder.poster)
                holder.title.text = item.title
                holder.title.showOrHide(true)
                // The overlay shows only when access equals ACCESS_FORBIDDEN.
                holder.paidOverlay.showOrHide(item.access == EPGVOD.ACCESS_FORBIDDEN)
            }
            is Pair<*, *> -> {
                // Cancels any load started while this recycled card held an EPGVOD, so it cannot
                // finish later over the drawable set next.
                Glide.with(holder.view.context).clear(holder.poster)
                // A second value that is not a Drawable leaves the image empty.
                holder.poster.setImageDrawable(item.second as? Drawable)
                // The title is cleared as well as hidden, so no old text survives recycling.
                holder.title.text = null
                holder.title.showOrHide(false)
                holder.paidOverlay.showOrHide(false)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as? PosterViewHolder)?.poster?.setImageDrawable(null)
    }
}
