package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

/**
 * DEFAULT is -1, outside the 1..5 range of the named states.
 */
const val MENU_STATE_DEFAULT = -1
const val MENU_STATE_CHANNELS = 1
const val MENU_STATE_SEARCH = 2
const val MENU_STATE_RECORDED = 3
const val MENU_STATE_SETTINGS = 4
const val MENU_STATE_GRID = 5
