/*
 * Shared values for the settings screen: intent extra keys, the card ids that the click handler
 * matches on, zero-based row and column indices, and the mutable last-clicked position.
 */
@file:JvmName("SettingsRowFragmentKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val INTENT_SETTINGS_KEY: String = "settings_main"
const val CARD_ID_KEY = "card_id"
const val REORDER_CARD_ID: Int = 1
const val VISIBILITY_CARD_ID: Int = 2
const val LOCKED_CARD_ID: Int = 3
const val RECORD_CARD_ID: Int = 4
const val PIN_CARD_ID: Int = 5
const val AUDIO_CARD_ID: Int = 6
const val VIDEO_CARD_ID: Int = 7
const val SUBS_CARD_ID: Int = 8
const val UNLOCK_CARD_ID: Int = 9
const val ACOUNT_CARD_ID: Int = 10
const val ACOUNT_PASS_CARD_ID: Int = 11
const val TIME_CARD_ID: Int = 12
const val RESTORE_CARD_ID: Int = 13
const val SYSTEM_CARD_ID: Int = 14
const val FIRST_ROW: Int = 0
const val SECOND_ROW: Int = 1
const val THIRD_ROW: Int = 2
const val FIRST_COL: Int = 0
const val SECOND_COL: Int = 1
const val THIRD_COL: Int = 2
const val FOURTH_COL: Int = 3
const val FIFTH_COL: Int = 4
const val SIXTH_COL: Int = 5

/**
 * These are top-level values for the whole process. They are set on each card click and reset to
 * -1 by scrollToSelectedSetting.
 */
var selectedSettingsRow = -1
var selectedSettingsCol = -1
