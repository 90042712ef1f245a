/*
 * Shared ids and period values for the unlock settings screen. The time sub-action ids 3 through 8
 * must stay contiguous, since clicks are matched as that range.
 */
@file:JvmName("SettingsUnlockOptionsViewKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val ACTION_ON_OFF_ID = 11L
const val ACTION_TIMES_ID = 13L
const val SUB_ACTION_OFF_ID = 1L
const val SUB_ACTION_ON_ID = 2L
const val SUB_ACTION_FIVE_ID = 3L
const val SUB_ACTION_TEN_ID = 4L
const val SUB_ACTION_TWENTY_ID = 5L
const val SUB_ACTION_THIRTY_ID = 6L
const val SUB_ACTION_SIXTY_ID = 7L
const val SUB_ACTION_SESSION_ID = 8L
const val UNLOCK_ALL_ID = 9L
const val ON_OFF_GROUP_ID = 10
const val TIMES_GROUP_ID = 12

// Unlock period value that marks channels as always locked
const val ALWAYS_LOCKED_ON = 1000L

/**
 * One day: 86,400,000 ms.
 */
const val SESSION_UNLOCK_TIME_MILIS = 24 * 60 * 60 * 1000L
