/*
 * Negative category IDs for the VOD home most-watched and most-recent rows.
 */
@file:JvmName("SubcategoryViewModelKt")

package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

const val BBOX_VOD_HOME_MOST_WATCHED_CATEGORY_ID = -2

const val BBOX_VOD_HOME_MOST_RECENT_CATEGORY_ID = -3
