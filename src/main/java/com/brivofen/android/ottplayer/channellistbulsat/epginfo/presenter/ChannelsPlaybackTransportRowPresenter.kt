package com.brivofen.android.ottplayer.channellistbulsat.epginfo.presenter

/**
 * Length in milliseconds of the transport controls alpha fade.
 */
const val CONTROLS_ALPHA_ANIMATION_DURATION: Long = 1500
