/*
 * Shared string keys and integer request codes for the channels menu; each name has its own
 * distinct value.
 */
@file:JvmName("ChannelsMenuActivityKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu

const val CURRENT_CHANNEL_ID_KEY = "current_channel_id"
const val CURRENT_EPG_START_KEY = "current_epg_start"
const val CURRENT_EPG_END_KEY = "current_epg_end"

const val SELECTED_CHANNEL_INDEX = "selected_channel_index"
const val REQUEST_CODE_CHANNELS = 455
const val REQUEST_CODE_GRID = 456
const val REQUEST_CODE_CATEGORIES = 457
