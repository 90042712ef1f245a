/*
 * Connects a category record to a HeaderItemView: bind sets the name and an icon looked up from
 * the categoryId, and setSelected passes selection styling straight through to the view.
 */
package com.brivofen.android.ottplayer.channellistbulsat.headers

import androidx.recyclerview.widget.RecyclerView

import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class HeaderViewHolder(val view: HeaderItemView) : RecyclerView.ViewHolder(view) {
    fun bind(category: ChannelCategoryWrapper) {
        view.setCategoryName(
            categoryName = category.name,
            catDrawable = CategoriesUtil.getChannelsCategoriesDrawable(category.categoryId)
        )
    }

    fun setSelected(selected: Boolean, alignEnd: Boolean) = view.setSelected(selected, alignEnd)
}
