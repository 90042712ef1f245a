/*
 * Column count and focus zoom factor for the grid built in
 * SubcategoryPagerFragment.setupRowAdapter.
 */
@file:JvmName("SubcategoryPagerFragmentKt")

package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

internal const val COLUMNS = 7
internal const val ZOOM_FACTOR = 2
