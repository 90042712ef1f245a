/*
 * Grid row for the date and clock header, where iSmall selects compact sizing.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.verticalgrid.model

class DateTimeRow(val iSmall: Boolean, override val type: Type = Type.DATE_ROW) : Row(type)
