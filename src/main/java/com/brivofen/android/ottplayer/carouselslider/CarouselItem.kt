/*
 * Defines the closed set of carousel page kinds that AutoScrollCarouselAdapter switches over
 * exhaustively. A banner carries optional targets such as a show, channel position, VOD asset,
 * external link or video, while the two category kinds each wrap a Category.
 */
package com.brivofen.android.ottplayer.carouselslider

import com.brivofen.android.ottplayer.backend.rest.model.Category

sealed class CarouselItem {
    data class CarouselBanner(
        val imageUrl: String,
        val tvShowId: String?,
        val channelPosition: Int?,
        val vodAssetId: String?,
        val externalLink: String?,
        val videoUrl: String?,
        val videoTitle: String?,
        val videoShortDescription: String?
    ) : CarouselItem()

    data class ErrorItem(
        val messageResId: Int? = null,
        val imageResId: Int? = 0
    ) : CarouselItem()

    data class VodCategoryItem(val category: Category) : CarouselItem()
    data class ArchiveCategoryItem(val category: Category) : CarouselItem()
}
