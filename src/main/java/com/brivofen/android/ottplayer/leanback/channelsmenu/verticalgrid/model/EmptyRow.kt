/*
 * Placeholder grid row tagged EMPTY_ROW that carries no data.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

class EmptyRow(override val type: Type = Type.EMPTY_ROW) : Row(type)
