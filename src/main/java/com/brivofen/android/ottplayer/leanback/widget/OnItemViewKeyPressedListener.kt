/*
 * Callback type for key presses on a Leanback item; it receives the key code, the item, its row
 * and both view holders, and returns a Boolean.
 */
package com.brivofen.android.ottplayer.leanback.widget

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

fun interface OnItemViewKeyPressedListener {
   
    fun onItemKeyPressed(
        keyCode: Int,
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ): Boolean
}
