/*
 * Renders EMPTY_ROW rows, and the types the selector sends to its fallback, by inflating a fixed
 * layout. Binding and unbinding do nothing because these rows carry no data.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.R

class EmptyRowPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val inflater =
            parent?.context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the root's layout params are not applied here.
        val view = inflater.inflate(R.layout.empty_row_channels_menu, null)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) = Unit

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) = Unit
}
