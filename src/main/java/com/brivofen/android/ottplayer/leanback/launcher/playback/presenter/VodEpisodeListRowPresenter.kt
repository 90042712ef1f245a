/*
 * Presents a row of episode cards in a leanback list. The shadow is turned off and the hover card
 * is an empty view. Below API 26, a header presenter swaps in a custom font. Each row view is a
 * CustomListRowView. Its arrows are refreshed when the row itself gains or loses selection, and
 * again whenever a child in its grid is selected, each time using the row's current selected
 * state.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.presenter

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowPresenter
import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.grid.row.CustomListRowView

class VodEpisodeListRowPresenter : ListRowPresenter() {

    init {
        shadowEnabled = false
        // Every item maps to a new DummyHoverCardPresenter, so the hover area gets a blank view
        // instead of item details.
        hoverCardPresenterSelector = object : PresenterSelector(){
            override fun getPresenter(item: Any?): Presenter {
                return DummyHoverCardPresenter()
            }
        }

        // The header font is replaced only on devices below API 26, and from 26 on the default
        // header presenter stays.
        if (Build.VERSION.SDK_INT < 26) {
            headerPresenter = VodRowHeaderPresenter()
        }
    }

    override fun createRowViewHolder(parent: ViewGroup): RowPresenter.ViewHolder {
        // The holder built by super is discarded, and a CustomListRowView is built in its place.
        super.createRowViewHolder(parent)
        val rowView = CustomListRowView(parent.context)

        // A rowHeight of 0 keeps the grid's own height, and any other value is applied to the grid
        // if the view has one.
        if (rowHeight != 0) {
            rowView.gridView?.setRowHeight(rowHeight)
        }

        // Wraps the custom view and its grid in ListRowPresenter.ViewHolder, so the casts in the
        // methods below succeed.
        return ViewHolder(rowView, rowView.gridView, this)
    }

    override fun initializeRowViewHolder(holder: RowPresenter.ViewHolder) {
        super.initializeRowViewHolder(holder)
        // A holder of another type gets only the base setup and no selection listener.
        val rowViewHolder = holder as? ViewHolder ?: return
        val gridView = rowViewHolder.gridView
        gridView?.let { grid ->
            grid.addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(
                    parent: RecyclerView,
                    child: RecyclerView.ViewHolder?,
                    position: Int,
                    subposition: Int
                ) {
                    // Reads isSelected from the row holder, not the child, so moving between cards
                    // re-applies the row's own selected state to the arrows.
                    val rowView = rowViewHolder.view as? CustomListRowView ?: return
                    rowView.updateArrowsVisibility(rowViewHolder.isSelected)
                }
            })
        }
    }

    /**
     * Runs when the whole row gains or loses selection, and a null holder or a view of another
     * type is ignored.
     */
    override fun onRowViewSelected(holder: RowPresenter.ViewHolder?, selected: Boolean) {
        super.onRowViewSelected(holder, selected)
        val rowView = holder?.view as? CustomListRowView
        rowView?.updateArrowsVisibility(selected)
    }

    /**
     * Gives each hover card a plain empty View and binds or unbinds nothing.
     */
    private inner class DummyHoverCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
            return ViewHolder(View(parent?.context))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {}
        override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
    }

    /**
     * Builds the default header view and then sets the light custom font on its row_header
     * TextView.
     */
    inner class VodRowHeaderPresenter : RowHeaderPresenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
            return super.onCreateViewHolder(parent).also { viewHolder ->
                // Set the custom font
                viewHolder.view.findViewById<TextView>(R.id.row_header).typeface =
                    ResourcesCompat.getFont(viewHolder.view.context, R.font.gilroy_light)
            }
        }
    }
}
