/*
 * Drives the shared carousel while a VOD category screen is started. onStart turns auto-scroll
 * off, fills the pager with one item per category and hides the indicator. It shows the row arrows
 * only for more than one category, attaches the page listener and jumps to the chosen category.
 * onStop reverses these steps, leaving the arrows invisible. The selected item is read through a
 * Ref that is shared with the page listener.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.valnomex.loopingviewpager.widget.LoopingViewPager
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.leanback.launcher.videolibrary.VideoLibraryFragment
import kotlin.jvm.internal.Ref

class VodCategoryLifecycleObserver(
    private val items: List<CarouselItem.VodCategoryItem>,
    private val selectedItem: Ref.ObjectRef<CarouselItem.VodCategoryItem>,
    private val activity: LauncherActivity,
    private val fragment: VideoLibraryFragment
) : DefaultLifecycleObserver {

    val onPageChangeListener = VodCategoryPageChangeListener(items, selectedItem, activity)

    override fun onStart(source: LifecycleOwner) {
        activity.autoScroller.setAutoScroll(false)
        activity.updateViewPagerAdapter(items)
        activity.updatePagerIndicator(listOf())
        activity.findViewById<ImageView>(R.id.right_row_arrow).visibility = if (items.size > 1) View.VISIBLE else View.GONE
        activity.findViewById<ImageView>(R.id.left_row_arrow).visibility = if (items.size > 1) View.VISIBLE else View.GONE
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).addOnPageChangeListener(onPageChangeListener)
        // Empties the per-category cache, so later loadSubcategoriesMany calls go to the network
        // again.
        activity.viewModel.subCategoriesCachedData.clear()
        // The adapter is replaced first, so the index refers to the new items; an unset Ref makes
        // indexOf return -1.
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).setCurrentItem(items.indexOf(selectedItem.element))
        fragment.setOnItemViewSelectedListener(activity.onItemViewSelectedListener)
    }

    override fun onStop(source: LifecycleOwner) {
        activity.autoScroller.setAutoScroll(true)
        activity.findViewById<ImageView>(R.id.left_row_arrow).visibility = View.INVISIBLE
        activity.findViewById<ImageView>(R.id.right_row_arrow).visibility = View.INVISIBLE
        activity.findViewById<LoopingViewPager>(R.id.carousel_view_pager).removeOnPageChangeListener(onPageChangeListener)
        activity.viewModel.subCategoriesCachedData.clear()
    }

}
