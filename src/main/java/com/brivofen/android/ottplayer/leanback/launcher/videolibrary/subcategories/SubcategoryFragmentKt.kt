/*
 * Bundle keys that SubcategoryFragment.newInstance writes and onCreate reads back.
 */
@file:JvmName("SubcategoryFragmentKt")

package com.brivofen.android.ottplayer.leanback.launcher.videolibrary.subcategories

internal const val KEY_CATEGORY_ID = "category_id"
internal const val KEY_SUBCATEGORY_ID = "subcategory_id"
internal const val KEY_SUBCATEGORY_NAME = "subcategory_name"
