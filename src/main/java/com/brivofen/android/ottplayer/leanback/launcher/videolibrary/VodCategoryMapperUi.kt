package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import com.brivofen.android.ottplayer.backend.rest.model.VodCategory
import com.brivofen.android.ottplayer.utils.CategoriesUtil

/**
 * Maps the VOD categories of the backend to the cards of the video library's category row.
 */
class VodCategoryMapperUi {

    /**
     * Keeps the given order; each card gets the carousel background of its position, as the
     * category carousel does for the same category.
     */
    fun toVodCategoriesUi(categories: List<VodCategory>): List<VodCategoryUi> =
        categories.mapIndexed { position, category ->
            VodCategoryUi(category, CategoriesUtil.getVodCarouselItemBackgroundDrawable(position))
        }
}
