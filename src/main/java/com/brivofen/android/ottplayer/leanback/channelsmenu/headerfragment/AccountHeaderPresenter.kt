/*
 * Restyles the account header's label after the shared icon-and-label setup: the base updateUI
 * runs first, then the label gets the account title size and a single-line marquee.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.Px
import androidx.leanback.widget.Presenter

import com.brivofen.android.ottplayer.R

/**
 * Header presenter for the account header item.
 */

class AccountHeaderPresenter(showIcons: Boolean = true) : IconHeaderItemPresenter(showIcons) {

    override fun updateUI(
        viewHolder: Presenter.ViewHolder, @DrawableRes imageId: Int?,
        name: String, @Px topOffset: Int
    ) {
        super.updateUI(viewHolder, imageId, name, topOffset)

        val headerLabel = viewHolder.view.findViewById<TextView>(R.id.headerLabel)

        // Must run after super, which sets header_item_text_size; getDimension returns pixels,
        // hence the PX unit.
        headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder
            .view
            .resources
            .getDimension(R.dimen.account_title_text_size))

        headerLabel.ellipsize = TextUtils.TruncateAt.MARQUEE
        headerLabel.isSingleLine = true

    }

}
