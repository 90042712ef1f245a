/*
 * Supplies ViewPager pages from a list of CarouselItem values and builds a different view for each
 * item subtype. instantiateItem keeps each view it creates in a SparseArray keyed by position.
 * getItemPosition checks that map, and the selection and offset notifications use it to reach the
 * live CarouselItemView for a page. updateItems swaps the data and empties the map before
 * notifying. As a result, every existing page reports POSITION_NONE and is rebuilt.
 */
package com.brivofen.android.ottplayer.carouselslider

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.model.FavoriteCategory
import com.brivofen.android.ottplayer.utils.CategoriesUtil

class AutoScrollCarouselAdapter(items: List<CarouselItem>) : PagerAdapter() {

    /**
     * Copied into a mutable list so that updateItems can replace the contents in place.
     */
    private val items = items.toMutableList()
    private val views = SparseArray<View>()
    /**
     * Holds the position last passed to notifyItemsForSelectionChange. It starts at 0, so the
     * first call unselects page 0 if that page is a CarouselItemView.
     */
    private var lastVisiblePosition = 0

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj as View

    override fun getItemPosition(obj: Any): Int {
        if (obj !is View)
            return POSITION_NONE

        // A view still in the map keeps its page. A view dropped by updateItems or destroyItem is
        // reported as POSITION_NONE, so the pager discards it.
        val listIndex = views.indexOfValue(obj)
        return if (listIndex >= 0) POSITION_UNCHANGED else POSITION_NONE
    }

    override fun getCount() = items.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val item = getItemDataForPosition(position = position)

        val itemView = when (item) {
            is CarouselItem.VodCategoryItem -> {
                val itemView = CarouselItemVodCategoryView(context)
                // The background is picked by page position rather than by category, so the same
                // category in another slot gets a different background.
                val drawable = ResourcesCompat.getDrawable(
                    context.resources,
                    CategoriesUtil.getVodCarouselItemBackgroundDrawable(position),
                    null
                )
                itemView.findViewById<ImageView>(R.id.carousel_item_image)
                    .setImageDrawable(drawable)
                itemView.findViewById<AppCompatTextView>(R.id.carousel_item_text).text =
                    item.category.name
                itemView
            }
            is CarouselItem.ArchiveCategoryItem -> {
                val itemView = CarouselItemVodCategoryView(context)
                // Favorite categories get a fixed background, whatever their position.
                val drawable = if (item.category is FavoriteCategory)
                    ResourcesCompat.getDrawable(
                        context.resources,
                        R.drawable.bbox_archive_carousel_item_background_favorites,
                        null
                    )
                else
                    ResourcesCompat.getDrawable(
                        context.resources,
                        CategoriesUtil.getArchiveCategoryCarouselItemBackgroundDrawable(position),
                        null
                    )
                itemView.findViewById<ImageView>(R.id.carousel_item_image)
                    .setImageDrawable(drawable)
                itemView.findViewById<AppCompatTextView>(R.id.carousel_item_text).text =
                    item.category.name
                itemView
            }
            is CarouselItem.CarouselBanner -> {
                val itemView = CarouselItemView(context)
                itemView.loadBannerView(item)
                itemView
            }
            is CarouselItem.ErrorItem -> {
                val itemView = LayoutInflater.from(context)
                    .inflate(R.layout.no_network_connection_banner, container, false)
                // Both resources are optional, and a null id leaves the layout's own text or image
                // in place.
                item.messageResId?.let { resId ->
                    itemView
                        .findViewById<TextView>(R.id.item_carousel_no_network_connection_message)
                        ?.setText(resId)
                }
                item.imageResId?.let { resId ->
                    itemView
                        .findViewById<ImageView>(R.id.item_carousel_no_network_connection_notice_image)
                        ?.setImageResource(resId)
                }
                itemView
            }
        }

        container.addView(itemView)
        // Recorded by position so that the notify methods and getItemPosition can find the live
        // view.
        views.append(position, itemView)

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        views.remove(position)
    }

    /**
     * The old page is unselected before the new one is selected, so when both positions are equal
     * the view ends up selected. Pages that are not CarouselItemView instances, or are not
     * currently instantiated, are skipped.
     */
    fun notifyItemsForSelectionChange(newVisiblePosition: Int, isPagerFocused: Boolean) {
        (views[lastVisiblePosition] as? CarouselItemView)?.onUnselected()
        (views[newVisiblePosition] as? CarouselItemView)?.onSelected(isPagerFocused)
        lastVisiblePosition = newVisiblePosition
    }

    fun notifyItemForSizeChange(selectedItem: Int, offsetStart: Int) {
        (views[selectedItem] as? CarouselItemView)?.setOffsetStart(offsetStart)
    }

    fun getItemDataForPosition(position: Int): CarouselItem = items[position]

    fun updateItems(newItems: List<CarouselItem>) {
        items.clear()
        items.addAll(newItems)

        views.clear()
        notifyDataSetChanged()
    }
}
