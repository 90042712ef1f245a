/*
 * Pairs a global setting key with its value and optional summary.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

data class GlobalSettingsModel(val key: String, val value: String, val summary: String = "")
