/*
 * Holds the shared dialog tag and the millisecond windows for key throttling and the delayed
 * number selection.
 */
@file:JvmName("ChannelSettingsActivityKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val LOGOUT_DIALOG = "LogoutDialog"
const val MS_PREFORM_ANIMATION = 80L
const val MS_PREFORM_ANIMATION_VERTICAL = 360L
const val MS_PREFORM_ANIMATION_LONGPRESS = 800L
const val ONE_SEK = 1000L
const val MS_DIRECT_CHOICE_DELAY = 1500L
