/*
 * Gson response envelope that holds the DefaultSettings under the data key.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class DefaultSettingsResponse (@field:SerializedName("data") var data: DefaultSettings)
