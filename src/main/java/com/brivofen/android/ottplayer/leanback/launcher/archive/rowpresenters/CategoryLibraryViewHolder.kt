/*
 * Looks up the banner image and title views once from the inflated card, so CategoriesPresenter
 * can bind them without repeated findViewById calls.
 */
package com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class CategoryLibraryViewHolder(root: View) : Presenter.ViewHolder(root) {
    val archiveBannerBackground: ImageView = root.findViewById(R.id.archive_banner_background)
    val archiveBannerText: AppCompatTextView = root.findViewById(R.id.archive_banner_text)
}
