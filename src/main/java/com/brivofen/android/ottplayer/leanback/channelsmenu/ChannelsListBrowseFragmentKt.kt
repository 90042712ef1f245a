/*
 * Fixed long identifiers for special header rows, each value distinct so a header can be
 * recognised by its id.
 */
@file:JvmName("ChannelsListBrowseFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu

const val HEADER_ID_SETTINGS:Long = 3335
const val HEADER_ID_EXIT:Long = 3336
const val HEADER_VERSION_CODE:Long = 3337
const val HEADER_TITLE:Long = 3338
const val MY_SHOWS_ID:Long = 3340
const val HEADER_ID_EPG_GRID:Long = 3342
