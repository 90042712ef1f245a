package com.brivofen.android.ottplayer.leanback.channelsmenu.headerfragment

import androidx.leanback.widget.HeaderItem

/**
 * Header item carrying a category id and a top offset.
 */

class CategoriesHeaderItem(
    id: Long,
    name: String?,
    val imageId: String,
    val topOffset: Int = 0
) : HeaderItem(id, name)
