/*
 * Single shared instance of EpgType that adds no members of its own.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

object Current : EpgType()
