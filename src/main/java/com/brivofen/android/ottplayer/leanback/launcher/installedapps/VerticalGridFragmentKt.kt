@file:JvmName("VerticalGridFragmentKt")

package com.brivofen.android.ottplayer.leanback.launcher.installedapps

/**
 * The grid shows five columns of app cards.
 */
private const val NUMBER_OF_COLUMNS = 5
