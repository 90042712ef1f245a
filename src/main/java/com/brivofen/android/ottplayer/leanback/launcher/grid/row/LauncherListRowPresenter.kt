/*
 * Customizes a Leanback ListRowPresenter for launcher rows by building CustomListRowView rows with
 * a ViewHolder that is also a KeyEvent.Callback. The row grid's key intercept listener dispatches
 * each key event to that holder, which passes long presses and key-ups to listeners it copies from
 * the presenter when it is built. Binding sets a maximum visible item count on the row view that
 * depends on the single item presenter, and unbinding resets it to -1. On selection, the presenter
 * restores the grid's vertical padding after the superclass call, reapplies the holder's stored
 * right padding and refreshes the row arrows.
 */
package com.brivofen.android.ottplayer.leanback.launcher.grid.row

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.archive.rowpresenters.CategoriesPresenter
import com.brivofen.android.ottplayer.leanback.launcher.channels.HomeCardPresenter
import com.brivofen.android.ottplayer.leanback.launcher.installedapps.AppRowPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryCategoryPresenter
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryPosterPresenter
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewKeyPressedListener
import com.brivofen.android.ottplayer.leanback.widget.OnItemViewLongPressedListener

class LauncherListRowPresenter : ListRowPresenter() {

    /**
     * Each ViewHolder copies these once, in its init, so they must be set before rows are created;
     * assigning them later does not reach existing holders.
     */
    var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null
    var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null

    init {
        shadowEnabled = false
        // Every item gets a presenter whose view is a blank View and whose bind and unbind do
        // nothing.
        setHoverCardPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter = DummyHoverCardPresenter()
        })
        // Below API 26 the header presenter is replaced by one that sets a font on the header
        // text; from O onward the default header presenter stays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            headerPresenter = CustomFontRowPresenter()
        }
    }

    // region Inner classes

    private inner class DummyHoverCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?) = ViewHolder(View(parent?.context))
        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {}
        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
    }

    /**
     * Implementing KeyEvent.Callback lets KeyEvent.dispatch in the grid's key intercept listener
     * call this holder's onKeyDown, onKeyLongPress and onKeyUp.
     */
    internal class ViewHolder(rootView: View, gridView: HorizontalGridView?, p: ListRowPresenter)
        : ListRowPresenter.ViewHolder(rootView, gridView, p),
        KeyEvent.Callback {

        var onItemViewLongPressedListener: OnItemViewLongPressedListener? = null
        var onItemViewKeyPressedListener: OnItemViewKeyPressedListener? = null
        var paddingRight : Int = 0

        init {
            (listRowPresenter as LauncherListRowPresenter).let {
                onItemViewLongPressedListener = it.onItemViewLongPressedListener
                onItemViewKeyPressedListener = it.onItemViewKeyPressedListener
            }
            paddingRight = gridView?.paddingRight ?: 0

            // One-shot listener that waits for the first laid-out child whose right edge reaches
            // the row width. Example: row width 1000, child right 1050, child width 200, spacing
            // 20, paddingRight 40 gives newMarginEnd 90, row width 1090 and paddingRight 260.
            gridView?.setOnChildLaidOutListener { parent, view, _, _ ->
                    val rowView = rootView as? CustomListRowView
                    val gridView = parent as? HorizontalGridView
                    if (gridView == null || view == null || rowView == null) return@setOnChildLaidOutListener
                    // Children that end inside the row width leave the listener registered, so it
                    // tries again on the next child.
                    if(view.right < rowView.width) return@setOnChildLaidOutListener
                    // Unregistered before the null check on layoutParams, so the row is never
                    // resized a second time, even if this pass returns early.
                    gridView.setOnChildLaidOutListener(null)
                    val layoutParams = rowView.layoutParams ?: return@setOnChildLaidOutListener
                    val rowViewRight = view.right
                    val newMarginEnd = rowViewRight - rowView.width + paddingRight
                    layoutParams.width = rowViewRight + paddingRight
                    rowView.layoutParams = layoutParams

                    // The stored value grows by one child width plus spacing; setHorizontalPadding
                    // reapplies it whenever the row's selection changes.
                    paddingRight += view.width + gridView.horizontalSpacing
                    gridView.setPadding(gridView.paddingStart, gridView.paddingTop, paddingRight, gridView.paddingBottom)

                    // The right arrow's end margin is set to the overflow amount, but only when
                    // its layout params are RelativeLayout.LayoutParams.
                    rootView.findViewById<View>(com.bulsat.android.bbox.R.id.right_row_arrow).layoutParams
                            ?.let { (it as? RelativeLayout.LayoutParams)?.apply {
                                marginEnd = newMarginEnd
                                rootView.findViewById<View>(com.bulsat.android.bbox.R.id.right_row_arrow).layoutParams = this
                            }
                    }
                }
        }

        /**
         * Tracking a DPAD_CENTER down lets the key dispatcher report a long press through
         * onKeyLongPress; this needs the true return. Other keys return false.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            when(keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    event.startTracking()
                    return true
                }
            }
            return false
        }

        /**
         * A long press on center reaches the listener only when the holder at selectedPosition is
         * an ItemBridgeAdapter.ViewHolder; the listener's result is returned, otherwise false.
         */
        override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
            when(keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    onItemViewLongPressedListener?.let {
                        gridView.findViewHolderForAdapterPosition(selectedPosition)?.let {
                            if (it is ItemBridgeAdapter.ViewHolder) {
                                return it.let { onItemViewLongPressedListener?.onItemLongPressed(selectedItemViewHolder, selectedItem, this, row) ?: false }
                            }
                        }
                    }
                }
                else -> return false
            }
            return false
        }

        override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
            // Canceled up events are not forwarded to the listener.
            if (event.isCanceled) return false
            // Any other key-up goes to the listener with its key code; with no listener the result
            // is false.
            return onItemViewKeyPressedListener?.onItemKeyPressed(keyCode, selectedItemViewHolder, selectedItem, this, row)
                    ?: return false
        }

        override fun onKeyMultiple(keyCode: Int, count: Int, event: KeyEvent)= false
    }

    inner class CustomFontRowPresenter : RowHeaderPresenter() {

        /**
         * Sets the font on the header's row_header TextView, if the inflated header has one.
         */
        override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
            val viewHolder = super.onCreateViewHolder(parent)
            viewHolder?.let {
                val header =  it.view.findViewById<TextView>(R.id.row_header)
                header?.apply {
                    typeface = ResourcesCompat.getFont(context, R.font.gilroy_regular)
                }
            }
            return viewHolder
        }
    }

    // endregion

    // region Overridden methods

    override fun createRowViewHolder(parent: ViewGroup?): RowPresenter.ViewHolder {
        // The superclass's holder is discarded, and the row is built as a CustomListRowView
        // instead.
        super.createRowViewHolder(parent)
        val rowView = CustomListRowView(parent!!.context)
        // A rowHeight of 0 means none was set, so the grid keeps its own height.
        if (rowHeight != 0) {
            rowView.gridView?.setRowHeight(rowHeight)
        }
        return ViewHolder(rowView, rowView.gridView, this)
    }

    override fun initializeRowViewHolder(holder: RowPresenter.ViewHolder) {
        super.initializeRowViewHolder(holder)
        (holder as? ViewHolder)?.let { viewHolder ->
            val gridView: HorizontalGridView = viewHolder.gridView ?: return
            // Each child selection refreshes the arrows using the row's own selection state.
            gridView.addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                    (viewHolder.view as? CustomListRowView)?.updateArrowsVisibility(viewHolder.isSelected)
                }
            })

            // Every key event the grid sees is first dispatched to the holder's callbacks.
            // ACTION_DOWN results are always reported as unhandled, so the grid still processes
            // downs, while the result for up events can consume them.
            gridView.setOnKeyInterceptListener {
                event ->
                var isHandled = event.dispatch(viewHolder, gridView.keyDispatcherState, viewHolder)
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> isHandled = false
                }
                isHandled
            }
        }
    }

    override fun onBindRowViewHolder(holder: RowPresenter.ViewHolder?, item: Any?) {
        // A limit is chosen only when the row's adapter has exactly one presenter. For example, an
        // AppRowPresenter row gives 5, while a mixed row or an unlisted presenter gives -1.
        val maxVisibleItemCount = when(item) {
            is ListRow -> {
                item.adapter
                        ?.presenterSelector
                        ?.presenters
                        ?.takeIf { it.size == 1 } // if there is more then one presenter, they should be set their own max item count
                        ?.get(0)
                        ?.let {
                            when(it) {
                                is AppRowPresenter -> 5
                                is CategoriesPresenter -> 4
                                is HomeCardPresenter -> 4
                                is VideoLibraryCategoryPresenter -> 4
                                is VideoLibraryPosterPresenter -> 7
                                else -> -1
                            }
                        } ?: -1
            }
            else -> -1
        }

        (holder?.view as? CustomListRowView)?.maxVisibleItemCount = maxVisibleItemCount

        super.onBindRowViewHolder(holder, item)
    }

    override fun onUnbindRowViewHolder(holder: RowPresenter.ViewHolder?) {
        // Resetting to -1 keeps a recycled row view from keeping the previous row's limit.
        super.onUnbindRowViewHolder(holder)
        (holder?.view as? CustomListRowView)?.maxVisibleItemCount = -1
    }

    override fun onRowViewSelected(holder: RowPresenter.ViewHolder?, selected: Boolean) {
        (holder as ViewHolder).gridView.let {
            // The vertical padding is saved before the superclass call and restored afterwards,
            // while the current left and right padding stay as they are.
            val bottom = it.paddingBottom
            val top = it.paddingTop
            super.onRowViewSelected(holder, selected)

            // workaround for fixing padding reset
            it.setPadding(it.paddingLeft, top, it.paddingRight, bottom)
        }

        // The right padding comes from the holder's stored value, not from the grid's current
        // padding.
        setHorizontalPadding(holder)

        (holder.view as? CustomListRowView)?.updateArrowsVisibility(selected)
    }

    /**
     * Keeps the left, top and bottom padding, and uses holder.paddingRight, which the layout
     * listener may have enlarged.
     */
    private fun setHorizontalPadding(holder: RowPresenter.ViewHolder?) {
        (holder as? ViewHolder)?.gridView?.let {
            it.setPadding(it.paddingLeft, it.paddingTop, holder.paddingRight, it.paddingBottom)
        }
    }
    // endregion
}
