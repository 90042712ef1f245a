/*
 * Millisecond timing constants for the channel row card's focus animation.
 */
@file:JvmName("RowCardViewKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid

const val SECOND = 1000L

const val DURATION_TO_SHOW = 600L
const val DURATION_TO_HIDE = 500L

const val DELAY_TO_SHOW = 2 * SECOND
const val DELAY_TO_HIDE = 500 / 10L
