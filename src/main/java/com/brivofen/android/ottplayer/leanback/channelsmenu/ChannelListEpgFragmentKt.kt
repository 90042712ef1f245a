/*
 * Day-length constants and the map key for unfinished guide entries, used by
 * ChannelListEpgFragment.
 */
@file:JvmName("ChannelListEpgFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu

const val TRANSFORM_TO_FULL_DATE_MILLIS: Int = 24 * 3600 * 1000

const val SECONDS_IN_DAY: Int = 24 * 3600

const val NEXT_MILLIS: Long = 0

const val DEFULT_TOP = 20

const val DEFAULT_START = 70
