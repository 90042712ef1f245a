/*
 * Every parameter defaults to DEFAULT, which gives Gson a no-arg constructor, so any JSON key left
 * out stays DEFAULT.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class DefaultSettings (@field:SerializedName("audio") var audio: String = DEFAULT,
					   @field:SerializedName("video_quality") var video: String = DEFAULT,
					   @field:SerializedName("subtitles") var subtitles: String = DEFAULT)
