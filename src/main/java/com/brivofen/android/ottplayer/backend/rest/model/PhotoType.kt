/*
 * Gson maps the lowercase JSON strings wallpaper, thumbnail and cover onto these constants.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

enum class PhotoType {

    @SerializedName("wallpaper")
    WALLPAPER,

    @SerializedName("thumbnail")
    THUMBNAIL,

    @SerializedName("cover")
    COVER
}
