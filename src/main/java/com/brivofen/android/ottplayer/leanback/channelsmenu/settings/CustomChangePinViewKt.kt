/*
 * Holds the PIN length limit used by field filters and completeness checks.
 */
@file:JvmName("CustomChangePinViewKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val MAX_NUMBERS_PIN = 4
