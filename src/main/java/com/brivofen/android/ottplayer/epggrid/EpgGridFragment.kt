package com.brivofen.android.ottplayer.epggrid

private const val CHANNELS_LOAD_OFFSET = 4
private const val INITIALLY_LOADED_CHANNELS = 8
private const val POST_GRID_MOVEMENT_DELAY = 50L
/**
 * 30 * 60 = 1800.
 */
private const val TIME_VIEW_HOLDER_RANGE_MINUTES = 30 * 60
private const val SMALLEST_GAP_BETWEEN_EPGS_SECONDS = 10
/**
 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
 */
private const val HORIZONTAL_GRID_MOVEMENT_MILLIS = 30 * 60 * 1000L
private const val BACKWARDS_KEY = 402
private const val FORWARD_KEY = 403
