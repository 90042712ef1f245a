/*
 * Image data for a channel: a base URL and three PNG entries, each read by Gson from the key of
 * the same name.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class Images(@field:SerializedName("baseURL") var baseURL: String,
			 @field:SerializedName("png350White") var png350White: String,
			 @field:SerializedName("png350LeftWhite") var png350LeftWhite: String,
			 @field:SerializedName("png700White") var png700White: String)
