/*
 * Settings object holding the locked PIN and the default PIN, each null when absent from the JSON.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalSettings(@field:SerializedName("lockedPIN") val settingsPin: String?,
                     @field:SerializedName("defaultPIN") val defaultPin: String?)
