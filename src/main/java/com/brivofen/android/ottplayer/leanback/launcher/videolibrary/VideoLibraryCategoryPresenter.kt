/*
 * Inflates card_vod_category and binds a VodCategoryUi: its background resource goes to the image
 * and its category name to the text. Unbinding drops only the drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

/**
 * Card of one VOD category (a VodCategoryUi) in the video library's category row.
 */
class VideoLibraryCategoryPresenter : Presenter() {

    /**
     * The two views are looked up once per holder and reused on every bind.
     */
    class CategoryViewHolder(root: View) : Presenter.ViewHolder(root) {
        val background: ImageView = root.findViewById(R.id.vod_category_background)
        val name: AppCompatTextView = root.findViewById(R.id.vod_category_text)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        CategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.card_vod_category, parent, false)
        )

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // A foreign holder, or an item that is not a VodCategoryUi, leaves the card as it was.
        val holder = viewHolder as? CategoryViewHolder ?: return
        val categoryUi = item as? VodCategoryUi ?: return
        // Resolved without a theme, from the card's own resources.
        holder.background.setImageDrawable(
            ResourcesCompat.getDrawable(holder.view.resources, categoryUi.backgroundResId, null)
        )
        holder.name.text = categoryUi.vodCategory.name
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder as? CategoryViewHolder)?.background?.setImageDrawable(null)
    }
}
