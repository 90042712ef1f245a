/*
 * Holds two file-private timing constants that no other file can see.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels

private const val SELECTED_BORDER_DELAY = 100L

private const val ONE_SECOND_IN_MILLIS = 1000
