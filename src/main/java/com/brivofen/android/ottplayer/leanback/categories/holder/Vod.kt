/*
 * Marks an EPG entry that is neither current nor upcoming, so its card gets no label.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

object Vod : EpgType()
