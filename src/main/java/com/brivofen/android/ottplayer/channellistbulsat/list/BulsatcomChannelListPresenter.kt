/*
 * Private delay and duration values for hiding and showing; both hiding values are zero.
 */
package com.brivofen.android.ottplayer.channellistbulsat.list

private const val DELAY_TO_HIDE = 0L
private const val DURATION_TO_HIDE = 0L
private const val DELAY_TO_SHOW = 200L
private const val DURATION_TO_SHOW = 150L
