/*
 * Wraps a backend Channel together with per-user ChannelSettings into one item that screens can
 * read and edit. Descriptive properties such as name, audio, tags or images read and write
 * straight through to the Channel object. Visibility, lock, timeshift, numbering and favorite
 * position go to the settings instead. Image URLs prefer an override set through the setters over
 * the stored value. Open members let a subclass redirect them to another item.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.controller.ChannelController

const val NO_ACCESS_CHANNEL = 0
const val HAS_ACCESS_CHANNEL = 1

open class ChannelItem {
    var channelInfo: Channel? = null
        private set

    /**
     * Assigned in both constructors and nowhere else here, so it is not null in practice; the
     * null-safe calls below only satisfy the declared type.
     */
    private var channelSettings: ChannelSettings? = null

    private var posterUrlOverride: String? = null
    private var thumbnailUrlOverride: String? = null
    private var coverUrlOverride: String? = null

    private var posterUrl: String? = null
    private var coverUrl: String? = null

    var videoIsChanedByUser = false
    var audioIsChangedByUser = false
    var areSubtitlesChangedByUser = false

    /**
     * The lock state is copied from channel.isLocked, and the number argument replaces the default
     * channel number of 0.
     */
    constructor(channel: Channel, number: Int) {
        channelInfo = channel
        // default: channel visible and has timeshift
        channelSettings = ChannelSettings(true, channel.isLocked, true)
        channelSettings?.channelNumber = number
    }

    /**
     * The passed settings object is kept as is, not copied, so other holders of it see changes
     * made through this item; with null, defaults are built and the channel number stays 0.
     */
    constructor(channelInfo: Channel, channelSettings: ChannelSettings?) {
        this.channelInfo = channelInfo
        if (channelSettings != null) {
            this.channelSettings = channelSettings
        } else {
            // default: channel visible and has timeshift
            this.channelSettings = ChannelSettings(true, channelInfo.isLocked, true)
        }
    }

    open var isVisible: Boolean?
        get() = channelSettings?.isVisible
        set(visible) {
            channelSettings?.isVisible = visible
        }

    /**
     * Use lockEnabled
     */
    open var isLocked: Boolean?
        get() {
            // A temporary unlock recorded by ChannelController for this id hides the stored lock
            // without changing it.
            val isTemporaryUnlocked = ChannelController.isTemporaryUnlocked(channelInfo?.id)
            // Never yields null although the type allows it: missing settings or a null flag count
            // as unlocked.
            return channelSettings?.isLocked == true && !isTemporaryUnlocked
        }
        @Deprecated("Use property 'lockEnabled' instead")
        set(locked) {
            channelSettings?.isLocked = locked
        }

    val isAdult: Boolean
        get() = channelInfo?.adult ?: false

    open val isTimeShiftAllowed: Boolean?
        get() = channelSettings?.isHasTimeshift

    open var channelNumber: Int?
        get() = channelSettings?.channelNumber
        set(number) {
            channelSettings?.channelNumber = number
        }

    /**
     * These setters mutate the Channel object itself, so any other item wrapping the same Channel
     * sees the change; with a null channelInfo they do nothing.
     */
    var name: String?
        get() = channelInfo?.name
        set(name) {
            channelInfo?.name = name
        }

    open var id: String?
        get() = channelInfo?.id
        set(id) {
            channelInfo?.id = id
        }

    open var favoritePosition: Int
        get() = channelSettings?.favoritePosition ?: -1
        set(value) {
            channelSettings?.favoritePosition = value
        }

    var audio: String?
        get() = channelInfo?.audio
        set(audio) {
            channelInfo?.audio = audio
        }

    var subtitles: String?
        get() = channelInfo?.subtitles
        set(subtitles) {
            channelInfo?.subtitles = subtitles
        }

    @Deprecated("Use property 'images' instead")
    var logos: String?
        get() = channelInfo?.logos
        set(logos) {
            channelInfo?.logos = logos
        }

    var resolution: String?
        get() = channelInfo?.channelResolution
        set(resolution) {
            channelInfo?.channelResolution = resolution
        }

    var category: Long?
        get() = channelInfo?.category
        set(category) {
            channelInfo?.category = category
        }

    var tags: List<String>?
        get() = channelInfo?.tags
        set(tags) {
            channelInfo?.tags = tags
        }

    var currentEpg: EPG?
        get() =  channelInfo?.currentEpg
        set(currentEpg) {
            channelInfo?.currentEpg = currentEpg
        }

    var position: Int?
        get() = channelInfo?.position
        set(position) {
            channelInfo?.position = position
        }

    val maxResolution: String?
        get() = channelInfo?.maxResolution

    var access: Int?
        get() = channelInfo?.access
        set(access) {
            channelInfo?.access = access
        }

    var tumblrUrl: String?
        get() = channelInfo?.tumblrUrl
        set(tumblrUrl) {
            channelInfo?.tumblrUrl = tumblrUrl
        }

    var age: Int?
        get() = channelInfo?.age
        set(age) {
            channelInfo?.age = age
        }

    val isLiveOnly: Boolean
        get() = channelInfo?.isLiveOnly ?: false

    var lockedPin: String?
        get() = channelInfo?.lockedPin
        set(lockedPin) {
            channelInfo?.lockedPin = lockedPin
        }

    var images: Images?
        get() = channelInfo?.images
        set(images) {
            channelInfo?.images = images
        }

    /**
     * Any non-null override wins; passing null to the matching setter restores the underlying
     * value.
     */
    open val thumbnailUrl: String?
        get() = thumbnailUrlOverride ?: channelInfo?.thumbnail

    open fun getCoverUrl(): String? = coverUrlOverride ?: coverUrl

    open fun getPosterUrl(): String? = posterUrlOverride ?: posterUrl

    fun setTimeShift(timeShift: Boolean) {
        channelSettings?.isHasTimeshift = timeShift
    }

    fun setThumbnailUrlOverride(url: String?) {
        thumbnailUrlOverride = url
    }

    fun setCoverUrlOverride(url: String?) {
        coverUrlOverride = url
    }

    fun setPosterUrlOverride(url: String?) {
        posterUrlOverride = url
    }

    /**
     * Reads the raw stored flag, unlike isLocked, so a temporary unlock is ignored; missing
     * settings or a null flag read as false.
     */
    var lockEnabled:Boolean
        get() = channelSettings?.isLocked?: false
        set(value) {channelSettings?.isLocked = value}
}
