/*
 * Gson fills settings from the JSON data key; it stays null when the key is absent.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class SettingsResponse {
    @SerializedName("data")
    var settings: SavedSettings? = null
}
