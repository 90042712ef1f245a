/*
 * Declares top-level string constants, which Java sees as static fields of a class named
 * TraceHelperKt.
 */
@file:JvmName("TraceHelperKt")

package com.brivofen.android.ottplayer

const val EPG_GRID_TRACE = "Epg Grid"
const val MINI_EPG = "MiniEPG"
const val CHANNEL_LIST_CATEGORIES = "Channel List : all categories"
const val CATEGORY_MENU = "Categories - Menu"
const val CATEGORY_EPGS = "Categories - Category's EPGs"
const val SETTINGS_SCREEN = "Settings menu"
const val GLOBAL_SETTINGS = "Global Settings"
const val CHANNEL_SETTINGS = "Channel Settings"
const val LOADING_TRACE = "Loading Screen"

/**
 * Ends with a colon and space, so appended text follows it.
 */
const val CHANNEL_LIST_CHANNELS = "Channel List, loaded channel: "
