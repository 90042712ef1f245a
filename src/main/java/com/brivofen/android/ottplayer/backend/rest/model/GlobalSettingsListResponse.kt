/*
 * Response with a private nullable status code and an optional list of strings under data, which
 * is null when the key is missing.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalSettingsListResponse(@field:SerializedName("status") private var status: Int?,
                                 @field:SerializedName("data") var data: ArrayList<String>? = null)
