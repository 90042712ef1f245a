/*
 * Refresh period, in milliseconds, for the date-time presenter's clock timer.
 */
@file:JvmName("DateTimePresenterKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

const val ONE_SECOND_DELAY: Long = 1000
