/*
 * Constants RowCardPresenter uses for EPG time ranges, unit conversion and clearing fields.
 */
@file:JvmName("RowCardPresenterKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.presenter

const val EPG_TIME_FORMAT = " %s - %s"
const val SECOND = 1000
const val EMPTY_STRING = ""
