/*
 * Responds to carousel page changes for VOD categories by updating the shared selection and asking
 * the view model to load that category's subcategories.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.viewpager.widget.ViewPager

import com.brivofen.android.ottplayer.carouselslider.CarouselItem

import kotlin.jvm.internal.Ref

class VodCategoryPageChangeListener(private val items: List<CarouselItem.VodCategoryItem>,
                                    private val selectedItem: Ref.ObjectRef<CarouselItem.VodCategoryItem>,
                                    private val activity: LauncherActivity
) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(position: Int) {
        // Reselecting the current page does not reload, and a null selection gives -1, so any page
        // loads.
        if (items.indexOf(selectedItem.element) != position) {
            selectedItem.element = items[position]
            activity.viewModel.loadSubcategoriesMany(items[position].category)
        }
    }
}
