/*
 * Drives the launcher's archive view for one category: a carousel pager chooses the category, and
 * its subcategory rows are requested from archiveViewModel and merged into adapter in ascending id
 * order as they arrive. selectedItem is a shared reference to the current carousel choice, read
 * and written by the pager listener and the authentication observer. Observers are registered in
 * onCreate with fragment as their lifecycle owner. onStart and onStop attach and detach the pager
 * listener, the arrows and the item selection listener, and onDestroy clears the loaded
 * subcategories.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.view.View
import android.widget.ImageView

import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.carouselslider.CarouselItem

import kotlin.jvm.internal.Ref

class ArchiveCategoryObserver(
    private val items: List<CarouselItem.ArchiveCategoryItem>,
    private val selectedItem: Ref.ObjectRef<CarouselItem.ArchiveCategoryItem>,
    private val adapter: ArrayObjectAdapter,
    private val activity: LauncherActivity,
    private val fragment: RowsSupportFragment,
    private val category: Category
) : DefaultLifecycleObserver {
    val onPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // indexOf returns -1 when nothing is selected, so any page then counts as a change,
            // while reselecting the current page does nothing.
            if (items.indexOf(selectedItem.element) != position) {
                // Clearing before the request lets the rows observer rebuild the list for the new
                // category from empty.
                adapter.clear()
                selectedItem.element = items[position]
                activity.archiveViewModel.getSubCategories(items[position].category)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        fragment.setAlignment(activity.resources.getDimensionPixelSize(R.dimen.launcher_rows_window_alignment_offset))
        activity.archiveViewModel.subcategoryRows.observe(fragment, Observer { row ->
            if (row != null) {
                // Inserts row just before the first ListRow with a larger id, so rows stay sorted
                // even if they arrive out of order: with ids [1, 3, 5] and a new id 4, index 2
                // becomes 4 and 5 moves to index 3. An empty adapter, an equal id or no larger id
                // appends at the end.
                var isAdded = false
                val length = adapter.size()
                if (length > 0) {
                    var i = 0
                    do {
                        //find the first row whose id is bigger than the new one
                        val item = adapter[i++]
                        if (item is ListRow && row.id < item.id) {
                            adapter.replace(i - 1, row)
                            adapter.add(i, item)  //re-insert the displaced row after the new one
                            isAdded = true
                            break
                        }
                    } while (i < length)
                }

                //append current item in the end of the list if no matching position was found in the loop
                if (!isAdded) {
                    adapter.add(row)
                }
            }
        })

        //reload subcategories whenever the authentication state is emitted
        activity.viewModel.isAuthenticated().observe(fragment, Observer {
            adapter.clear()
            // Falls back to the constructor's category before any page has been selected.
            activity.archiveViewModel.getSubCategories(selectedItem.element?.category ?: category)
        })
    }

    override fun onStart(owner: LifecycleOwner) {
        //keep more row views cached
        fragment.verticalGridView.setItemViewCacheSize(16)
        activity.autoScroller.setAutoScroll(false)
        activity.updatePagerIndicator(listOf())
        activity.updateViewPagerAdapter(items)
        activity.findViewById<ImageView>(R.id.right_row_arrow).visibility = if (items.size > 1) View.VISIBLE else View.GONE
        activity.findViewById<ImageView>(R.id.left_row_arrow).visibility = if (items.size > 1) View.VISIBLE else View.GONE
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).addOnPageChangeListener(onPageChangeListener)
        // The listener is already attached here, and if this fires onPageSelected, the matching
        // index makes its check skip a reload.
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).currentItem = items.indexOf(selectedItem.element)
        fragment.onItemViewSelectedListener = activity.onItemViewSelectedListener
    }

    override fun onStop(owner: LifecycleOwner) {
        fragment.onItemViewSelectedListener = null
        activity.autoScroller.setAutoScroll(true)
        // INVISIBLE keeps the arrows' space, unlike the GONE used in onStart for a single item.
        activity.findViewById<ImageView>(R.id.right_row_arrow).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.left_row_arrow).visibility = View.INVISIBLE
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).removeOnPageChangeListener(onPageChangeListener)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        activity.archiveViewModel.clearSubCategories()
    }
}
