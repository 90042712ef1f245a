package com.brivofen.android.ottplayer.channellistbulsat.epginfo

/**
 * Length in milliseconds of the alpha fade run during vertical scrolling of the channel rows.
 */
const val ALPHA_ANIMATION_DURATION_VERTICAL_SCROLL: Long = 300

const val TRANSLUCENT = "translucent"
/**
 * Alpha applied while scrolling, so content drops to a quarter of full opacity.
 */
private const val ALPHA_WHEN_SCROLLING = 0.25f
