/*
 * Sealed kind of EPG entry, used to pick a card's label.
 */
package com.brivofen.android.ottplayer.leanback.categories.holder

sealed class EpgType
