/*
 * Feeds the category list to a RecyclerView of headers and marks which header is selected, using
 * selectedCategory to decide each row's styling.
 */
package com.brivofen.android.ottplayer.channellistbulsat.headers

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper

class HeadersAdapter(val data: List<ChannelCategoryWrapper>) :
    RecyclerView.Adapter<HeaderViewHolder>() {

    /**
     * Changing this value does not refresh any rows by itself; a row only shows the new selection
     * once it is bound again.
     */
    var selectedCategory: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        val view = HeaderItemView(parent.context)
        return HeaderViewHolder(view)
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) {
        holder.bind(data[position])
        // When no categoryId matches, this is -1, so no row is selected and no row is end-aligned.
        // If the match is at index 3, rows 0 to 2 are end-aligned, row 3 is selected, and rows 4
        // and later are neither.
        val selectedIndex = data.indexOfFirst { it.categoryId == selectedCategory }
        holder.setSelected(
            selected = selectedIndex == position,
            alignEnd = selectedIndex > position
        )
    }

    override fun getItemCount(): Int = data.size
}
