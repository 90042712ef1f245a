/*
 * Scroll delay in milliseconds, card type keys and the title intent extra name.
 */
@file:JvmName("EpgCardPresenterKt")

package com.brivofen.android.ottplayer.leanback.categories.presenter

const val DELAY_SCROLLING = 2000L
const val TYPE_CATEGORIES = "categories"
const val TYPE_MINI_EPG = "mini_epg"
const val EPG_TITLE = "epgTitle"
