/*
 * Gson model of a CMS document's data: a name made of Title items plus three images, each field
 * filled from the JSON key named in SerializedName.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.annotations.SerializedName
import com.brivofen.android.ottplayer.service.cms.prismic.model.Title

data class StaticImageData(
    @SerializedName("name")
    val name: List<Title>,
    @SerializedName("radio_wallpaper_image")
    val wallpaperUrl: StaticImageObject,
    @SerializedName("radio_cover_image")
    val coverImageUrl: StaticImageObject,
    @SerializedName("radio_thumbnail_image")
    val tumbUrl: StaticImageObject
)
