/*
 * Binds category header rows by reusing the parent presenter's updateUI and indicateSelection.
 * Each bound item must be a PageRow. Only rows whose header is a CategoriesItem get the drawable
 * for their category number, their name and their top offset. A selection mark keyed by the
 * category number as a string is then applied.
 */
package com.brivofen.android.ottplayer.leanback.categories.header

import androidx.leanback.widget.PageRow
import androidx.leanback.widget.Presenter
import com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment.IconHeaderItemPresenter
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class IconHeaderPresenter : IconHeaderItemPresenter {

    constructor(
        showIcons: Boolean,
        hasParentFocus: Boolean,
        selectedCategory: String
    ) : super(showIcons, hasParentFocus, selectedCategory)

    /**
     * Always enables icons; with no arguments, parent focus is true and the selected category is
     * empty.
     */
    constructor(
        hasParentFocus: Boolean = true,
        selectedCategory: String = ""
    ) : this(true, hasParentFocus, selectedCategory)

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Throws for null or any item that is not a PageRow.
        val pageRow: PageRow = item as PageRow
        val headerItem = pageRow.headerItem

        if (headerItem !is CategoriesItem) {
            return
        }

        updateUI(
            viewHolder = viewHolder,
            imageId = CategoriesUtil.getCatDrawable(headerItem.category),
            name = headerItem.name,
            topOffset = headerItem.topOffset
        )

        indicateSelection(headerItem.category.toString(), viewHolder)
    }
}
