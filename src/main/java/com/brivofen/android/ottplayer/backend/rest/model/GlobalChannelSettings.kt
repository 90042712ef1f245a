/*
 * Settings object carrying only the locked channel PIN from lockedPIN; it is null when that key is
 * absent.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalChannelSettings(@field:SerializedName("lockedPIN") val settingsPin: String?)
