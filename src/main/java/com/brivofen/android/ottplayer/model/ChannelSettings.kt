/*
 * Per-channel user settings mapped to JSON through Gson names: visibility, lock, timeshift,
 * channel number and favorite position, where -1 means no favorite position.
 */
package com.brivofen.android.ottplayer.model

import com.google.gson.annotations.SerializedName

const val UNDEFINED_FAVORITE_POSITION = -1

class ChannelSettings(@SerializedName("visible") var isVisible: Boolean?,
                      @SerializedName("locked") var isLocked: Boolean?,
                      @SerializedName("timeshift") var isHasTimeshift: Boolean?,
                      @SerializedName("position") var channelNumber: Int? = 0,
                      @SerializedName("favoritePosition") var favoritePosition: Int? = UNDEFINED_FAVORITE_POSITION)
