/*
 * Groups three image URL strings for one item, with data-class equality.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels

data class ImageDataItem(
    val wallpaperUrl: String,
    val coverImageUrl: String,
    val tumbUrl: String,
)
