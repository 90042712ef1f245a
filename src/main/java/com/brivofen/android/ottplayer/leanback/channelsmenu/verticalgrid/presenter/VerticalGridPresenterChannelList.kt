/*
 * Sets up a Leanback vertical grid for the channel list and adds D-pad long-press handling.
 * createGridViewHolder lets the base class build the grid, stretches it to fill its parent and
 * turns shadows off. It then wraps the same VerticalGridView in the nested ViewHolder and keeps a
 * reference to it. That holder consumes D-pad center key-downs with tracking and, on a long press,
 * forwards the selected grid item to the listener.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener

// No focus zoom and no focus dimmer
class VerticalGridPresenterChannelList : VerticalGridPresenter(0, false) {

    /**
     * This listener is copied into the holder only when createGridViewHolder runs; assigning it
     * later does not reach a holder that already exists.
     */
    var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null

    private var mGridViewHolder: ViewHolder? = null

    /**
     * Null until createGridViewHolder first runs; after that it holds the most recently created
     * holder.
     */
    val gridViewHolder: VerticalGridPresenter.ViewHolder? get() = mGridViewHolder

    override fun createGridViewHolder(parent: ViewGroup?): VerticalGridPresenter.ViewHolder {
        val gridViewHolder = super.createGridViewHolder(parent)
        val lp: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        lp.gravity = Gravity.START
        gridViewHolder.gridView.layoutParams = lp
        setShadowEnabled(false)

        // The base-class holder is discarded here; only its grid view is reused in the new holder.
        val gridChannelHolder = ViewHolder(gridViewHolder.gridView)
        gridChannelHolder.onItemViewLongPressedListener = onItemViewLongPressedListener
        mGridViewHolder = gridChannelHolder
        return gridChannelHolder
    }

    class ViewHolder(view: VerticalGridView) : VerticalGridPresenter.ViewHolder(view) ,
        KeyEvent.Callback {

        var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null

        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Tracking is needed for onKeyLongPress to be delivered
                event.startTracking()
                return true
            }
            return false
        }

        override fun onKeyUp(keyCode: Int, event: KeyEvent) = false

        override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                val listener = onItemViewLongPressedListener
                    ?: return false
                // Returns false when there is no listener, no holder at the selected position, or
                // a holder not created by an ItemBridgeAdapter. The row holder and row arguments
                // are always passed as null.
                val vh =
                    gridView.findViewHolderForAdapterPosition(gridView.selectedPosition)
                if (vh is ItemBridgeAdapter.ViewHolder) {
                    return listener.onItemLongPressed(vh.viewHolder, vh.item, null, null)
                }
            }
            return false
        }

        override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent) = false
    }
}
