/*
 * Gson model of a backend channel, holding its identity, ordering, current programme, track
 * preferences, lock data and images. Gson builds it through the no-arg constructor, so the
 * defaults are set first and then overwritten by whatever keys the JSON contains. The secondary
 * constructor fills an instance by hand, and the companion update copies per-device choices onto
 * an existing channel.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class Channel() {
	@SerializedName("id") var id: String? = null

	@SerializedName("name") var name: String? = null

	@SerializedName("category") var category: Long? = 0

	@SerializedName("tags")
	var tags: List<String>? = ArrayList()

	@SerializedName("tumblrurl") var tumblrUrl: String? = null

	@SerializedName("position") var position: Int? = 0

	@SerializedName("currentepg") var currentEpg: EPG? = null

	@SerializedName("age") var age: Int? = null

	@SerializedName("audio") var audio: String? = null

	@SerializedName("subtitles")
	var subtitles: String? = null

	@SerializedName("resolution") var maxResolution: String? = null
		private set

	// Falls back to the server-provided maximum resolution when no channel resolution is set
	@SerializedName("channelResolution")
	var channelResolution: String? = null
		get() = field ?: maxResolution

	@Deprecated("Use property 'images' instead")
	@SerializedName("logos")
	var logos: String? = null

	@SerializedName("locked") var isLocked: Boolean = false

	@SerializedName("liveOnly") var isLiveOnly: Boolean = false

	@SerializedName("lockedPIN") var lockedPin: String? = null

	@SerializedName("access") var access: Int? = null

	@SerializedName("adult") var adult: Boolean? = null

	@SerializedName("thumbnail") var thumbnail: String? = null

	/**
	 * The setter is private and nothing in the class assigns it, so the value arrives only from
	 * JSON.
	 */
	@SerializedName("changets") var changets: Long = 0
		private set

	@SerializedName("images")
	var images: Images? = null

	/**
	 * Runs after the property initializers on every construction, so fields missing from JSON keep
	 * these non-null values, including a default PIN and access level 0.
	 */
	init {
		this.category = 0L
		this.tags = ArrayList()
		this.position = 0
		this.lockedPin = "0000"
		this.access = 0
	}

	constructor(name : String, id : String, category : Long, tags : List<String>, tumblrUrl : String,
				position : Int, currentepg : EPG, age : Int?, audio : String, subtitles : String, resolution : String,
				logos : String, locked : Boolean, access : Int, lockedPin : String, adult : Boolean, thumbnail : String?) : this() {
		this.name = name
		this.id = id
		this.category = category
		this.tags = tags
		this.tumblrUrl = tumblrUrl
		this.position = position
		this.currentEpg = currentepg
		this.age = age
		this.audio = audio
		this.subtitles = subtitles
		// This fills channelResolution rather than maxResolution, so the getter's fallback is
		// bypassed while the value is non-null.
		this.channelResolution = resolution
		this.logos = logos
		this.isLocked=locked
		this.access = access
		this.lockedPin = lockedPin
		this.adult = adult
		this.thumbnail = thumbnail
	}

	companion object {

		/**
		 * Mutates the passed channel and returns that same instance. A null device resolution
		 * makes channelResolution fall back to maxResolution.
		 */
		fun update(itemChannel: DeviceSettingsChannel, channel: Channel): Channel {
			channel.apply {
				audio = itemChannel.audio
				channelResolution = itemChannel.resolution
				subtitles = itemChannel.subtitles
			}
			return channel
		}
	}
}
