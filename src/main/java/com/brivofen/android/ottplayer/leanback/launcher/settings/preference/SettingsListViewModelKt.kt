/*
 * Track values treated as equivalent defaults when matching selections.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

internal val DEFAULT_TRACK_VALUES = arrayOf("auto", "zxx", "und")
