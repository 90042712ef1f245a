/*
 * Marks an EPG entry that starts after the current server time.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

object Future : EpgType()
