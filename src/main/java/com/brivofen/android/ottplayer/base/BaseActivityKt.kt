/*
 * Shared string constants for the kill-app broadcast action, the reminder dialog tag and the
 * shutdown intent action.
 */
@file:JvmName("BaseActivityKt")

package com.brivofen.android.ottplayer.base

const val KILL_APP_BROADCAST = "kill_app_broadcast"
const val TAG_REMINDER_DIALOG = "TAG_REMINDER_DIALOG"
const val INTENT_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN"
