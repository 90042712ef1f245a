/*
 * Holder types choosing what a channel card shows, plus grid sizing values.
 */
@file:JvmName("AbstractChannelSettingsGridViewKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val TYPE_REORDER = 1
const val NUM_COLUMNS = 10
const val TYPE_VISIBILITY = 2
const val TYPE_LOCKED = 3
const val ITEM_SPACING = 20 // px
const val VERTICAL_SPACING = 30
const val ONE_POSITION = 1
