/*
 * Format patterns, the preference key for the chosen zone ID, and that ID's default.
 */
@file:JvmName("TimeUtilKt")

package com.brivofen.android.ottplayer.utils

const val HH_MM_SS = "HH:mm:ss"

const val HH_MM = "HH:mm"

const val DD_MM_YY = "dd.MM.yy"

const val CURRENT_TIMEZONE = "current_timezone"

const val DATEFORMAT = "yyyy-MM-dd HH:mm:ss"

const val EUROPE_SOFIA = "Europe/Sofia"
