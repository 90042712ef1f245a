/*
 * Leanback presenter that shows ArchiveCategoryUi items as banner cards. It inflates
 * card_archive_category into a CategoryLibraryViewHolder, binds the background drawable and the
 * category name, and clears the image on unbind so a recycled card drops its drawable.
 */
package com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveCategoryUi

class CategoriesPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder =
        CategoryLibraryViewHolder(
            LayoutInflater.from(parent?.context).inflate(
                R.layout.card_archive_category,
                parent,
                false
            )
        )

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        (viewHolder as? CategoryLibraryViewHolder)?.apply {
            // Binding stops quietly if the view has no context to resolve the drawable from.
            val res: Resources = view?.context?.resources ?: return
            // Items in this row must be ArchiveCategoryUi; any other type throws
            // ClassCastException here.
            val categoryUi: ArchiveCategoryUi = item as ArchiveCategoryUi
            archiveBannerBackground.setImageDrawable(
                ResourcesCompat.getDrawable(
                    res,
                    categoryUi.backgroundResId,
                    null
                )
            )
            archiveBannerText.text = categoryUi.category.name
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        with(viewHolder as? CategoryLibraryViewHolder ?: return) {
            // Only the image is cleared; the text is overwritten on the next bind.
            archiveBannerBackground.setImageDrawable(null)
        }
    }
}
