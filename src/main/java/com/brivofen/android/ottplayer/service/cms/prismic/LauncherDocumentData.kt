/*
 * Gson model of launcher document data; processLauncherDocument turns its carousel banners into
 * carousel items.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.annotations.SerializedName
import com.brivofen.android.ottplayer.service.cms.prismic.model.Title

data class LauncherDocumentData(
    @SerializedName("name")
    val name: List<Title>,
    @SerializedName("carousel_banners")
    val carouselBanners: List<CarouselBannerModel>,
)
