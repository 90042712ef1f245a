package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.annotations.SerializedName
import com.brivofen.android.ottplayer.service.cms.prismic.model.Dimensions

/**
 * Gson model of one image field of the radio images document: its URL and size.
 */
data class StaticImageObject(
    @SerializedName("dimensions") val dimensions: Dimensions?,
    @SerializedName("url") val url: String
)
