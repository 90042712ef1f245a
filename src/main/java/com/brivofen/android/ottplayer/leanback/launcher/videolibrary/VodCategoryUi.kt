package com.brivofen.android.ottplayer.leanback.launcher.videolibrary

import com.brivofen.android.ottplayer.backend.rest.model.VodCategory

/**
 * A VOD category as the video library's category row shows it: the category and the drawable
 * resource shown behind its card.
 */
class VodCategoryUi(
    val vodCategory: VodCategory,
    val backgroundResId: Int,
)
