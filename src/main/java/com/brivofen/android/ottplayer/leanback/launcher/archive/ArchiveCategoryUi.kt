/*
 * Pairs an archive category with the drawable resource painted behind its banner card.
 */
package com.brivofen.android.ottplayer.leanback.launcher.archive

import com.brivofen.android.ottplayer.backend.rest.model.Category

class ArchiveCategoryUi(
    val category: Category,
    val backgroundResId: Int,
)
