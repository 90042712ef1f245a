/*
 * Keeps divider rows in the header list but makes each bound divider invisible and unfocusable, so
 * it holds space without taking focus.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import android.view.View

import androidx.leanback.widget.DividerPresenter
import androidx.leanback.widget.Presenter

class InvisibleDividerItemPresenter: DividerPresenter() {

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {

        viewHolder.view.apply {
            isFocusable = false
            visibility = View.INVISIBLE
        }
    }

}
