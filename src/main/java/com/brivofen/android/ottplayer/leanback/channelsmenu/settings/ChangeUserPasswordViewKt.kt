/*
 * Server error subcodes that the password-change failure handler turns into messages.
 */
@file:JvmName("ChangeUserPasswordViewKt")

package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

const val ERROR_SUBCODE_WRONG_CURRENT_PASSWORD = 200019
const val ERROR_SUBCODE_PASSWORDS_DONT_MATCH = 200003
