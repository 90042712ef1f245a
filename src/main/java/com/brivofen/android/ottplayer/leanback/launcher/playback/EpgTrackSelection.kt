package com.brivofen.android.ottplayer.leanback.launcher.playback

import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.util.MimeTypes
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item
import com.brivofen.android.ottplayer.leanback.LanguageFormatterUtil
import java.util.Locale

/**
 * A helper class for selecting which Audio, Video or Subtitle Tracks to render. It builds the
 * choices of tracks available in the video and shows them in a GuidedStepSupportFragment.
 *
 * @param selector the [DefaultTrackSelector] used
 * @param trackInfoUpdate an interface for communicating that the track info has been changed
 * @param resources application resources
 * @param channelsQualityUpdate actions to perform when quality has been updated
 */
class EpgTrackSelection(private val selector: DefaultTrackSelector,
                        private val trackInfoUpdate: TrackInfoUpdate,
                        private val resources: Resources,
                        private val channelsQualityUpdate: ((String) -> Unit)? = null) {

    companion object {
        private const val SUBS_OFF = "off"
        private const val SUBSTRING_SIZE = 3
    }

    private var channelResolution: String? = null

    /**
     * Update what information is being shown about the playing track.
     */
    fun updateCurrentTrackInfo() {
        // No mapped track info exists before the player has prepared its first tracks, so nothing
        // is reported until then.
        val mappedTrackInfo = selector.currentMappedTrackInfo ?: return
        val textTrackName = getCurrentlyPlayingTrackName(C.TRACK_TYPE_TEXT).formatLanguage()
        val audioTrackName = getCurrentlyPlayingTrackName(C.TRACK_TYPE_AUDIO).formatLanguage()
        trackInfoUpdate.onSubtitlesChanged(getSubtitlesDisabled(mappedTrackInfo), textTrackName)
        trackInfoUpdate.onAudioChanged(getAudioDisabled(mappedTrackInfo), audioTrackName)
        // The quality callback fires only after a resolution has been chosen, so the first update
        // can leave it silent.
        if (channelsQualityUpdate != null && channelResolution != null) {
            channelsQualityUpdate.invoke(channelResolution!!)
        }
    }

    private fun String.formatLanguage(): String {
        // The "auto" label is passed through untouched so it is not cut to three letters.
        return if (this==resources.getString(R.string.track_selection_auto)) {
            this
        } else {
            // A null result from the formatter becomes an empty string; longer names are cut to
            // three upper-case letters, e.g. "ENGLISH" becomes "ENG".
            val currentResolution = LanguageFormatterUtil.formatLanguage(this)?.uppercase(Locale.getDefault()).orEmpty()
            if (currentResolution.length > SUBSTRING_SIZE) currentResolution.substring(0, SUBSTRING_SIZE) else currentResolution
        }
    }

    /**
     * Stores the chosen channel resolution, refreshes the track info and applies the resolution
     * as the maximum video size.
     */
    fun updateChannelResolution(channelResolution: String) {
        // The resolution is stored before the refresh so the quality callback gets the new value.
        this.channelResolution = channelResolution
        updateCurrentTrackInfo()
        setVideoResolution(channelResolution)
    }

    /**
     * This shows a dialog, and saves the selections in a new DefaultTrackSelector parameters set
     *
     * @param activity the activity that hosts the dialog
     * @param rendererIndex which renderer's track groups to list
     * @param typeConstant which track type to display
     */
    fun showChooser(activity: FragmentActivity, rendererIndex: Int, typeConstant: Int) {
        val mappedTrackInfo = selector.currentMappedTrackInfo ?: return
        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
        val trackList = getItems(typeConstant, trackGroups)
        val fragment = VodSettingsChooser()
        fragment.type = typeConstant
        fragment.arguments = Bundle().apply {
            putParcelableArrayList("list", trackList)
        }
        fragment.setiGuidedActionsClicked(object : ChannelSettingsChooserFragment.IGuidedActionsClicked {
            override fun onGuidedActionClicked(item: Item) {
                // The "off" entry is matched by its displayed label, so it must equal the string
                // used by addOffItem.
                val off = fragment.getString(R.string.track_selection_off)
                val parametersBuilder = selector.parameters.buildUpon()
                // A null language clears the preferred language for that track type.
                var language: String? = item.name
                if (language == off) {
                    language = null
                }
                when (fragment.type) {
                    // Video returns early: setVideoResolution already writes the selector
                    // parameters, and building the outer builder afterwards would overwrite that
                    // change.
                    C.TRACK_TYPE_VIDEO -> {
                        setVideoResolution(language)
                        channelResolution = language
                        updateCurrentTrackInfo()
                        return
                    }
                    C.TRACK_TYPE_TEXT -> {
                        parametersBuilder.setPreferredTextLanguage(language)
                    }
                    C.TRACK_TYPE_AUDIO -> {
                        parametersBuilder.setPreferredAudioLanguage(language)
                    }
                }
                selector.parameters = parametersBuilder.build()
                updateCurrentTrackInfo()
            }
        })
        GuidedStepSupportFragment.add(activity.supportFragmentManager, fragment)
    }

    fun setVideoResolution(resolution: String?) {
        val parametersBuilder = selector.parameters.buildUpon()
        // Only a "WIDTHxHEIGHT" string such as "1280x720" sets a limit; "auto", "off" or null
        // removes all size limits. A part that is not a number throws NumberFormatException.
        if (resolution != null && resolution.contains("x")) {
            val parts = resolution.split("x")
            selector.parameters = parametersBuilder
                    .setMaxVideoSize(parts[0].toInt(), parts[1].toInt())
                    .build()
        } else {
            selector.parameters = parametersBuilder.clearVideoSizeConstraints().build()
        }
    }

    /**
     * Tracks are represented as a TrackGroupArray. How that maps to what options we have to present
     * isn't entirely clear, without looking through each TrackGroup's format, mime type and language data.
     *
     * @param type Which type of tracks are we looking at
     **/
    private fun getItems(type: Int,
                         trackGroups: TrackGroupArray): ArrayList<Item> {
        val trackItemList: ArrayList<Item> = ArrayList()
        when (type) {
            C.TRACK_TYPE_VIDEO -> addAutoItem(trackItemList)
            C.TRACK_TYPE_TEXT -> addOffItem(trackItemList, type)
        }
        // trackId counts only the items that were added, so unnamed tracks are numbered 1, 2, 3
        // within their type without gaps.
        var trackId = 0
        for (groupId in 0 until trackGroups.length) {
            val group = trackGroups.get(groupId)
            for (index in 0 until group.length) {
                val format = group.getFormat(index)
                // CEA-608 caption tracks are left out of the subtitle list.
                if (type == C.TRACK_TYPE_TEXT && format.sampleMimeType.equals(MimeTypes.APPLICATION_CEA608,
                                ignoreCase = true)) {
                    continue
                }
                getCreatedItem(type, groupId, index, format, trackId)?.let {
                    trackItemList.add(it)
                    trackId++
                }
            }
        }
        return trackItemList
    }

    private fun addOffItem(trackItemList: ArrayList<Item>, type: Int) {
        // The "off" entry is marked selected when no preferred language is set for the type; any
        // other type gives "" and is never selected.
        val audio = when (type) {
            C.TRACK_TYPE_AUDIO -> getCurrentAudio()
            C.TRACK_TYPE_TEXT -> getCurrentText()
            else -> ""
        } == null
        // Group and track index -1 set "off" apart from real tracks, which use indices of 0 and
        // up.
        trackItemList.add(0, Item(resources.getString(R.string.track_selection_off), audio, -1, -1))
    }

    private fun addAutoItem(trackItemList: ArrayList<Item>) {
        val audio = isAutoVideoQualitySet()
        // Index -2 sets "auto" apart from "off" (-1) and from real tracks.
        trackItemList.add(0, Item(resources.getString(R.string.track_selection_auto), audio, -2, -2))
    }

    /**
     * This combines the track group with the index within that group as well, so that the list
     * then contains enough information to create a selection override into the TrackGroup.
     *
     * @param type which track type are we parsing
     * @param groupId which group of tracks is under observation
     * @param index the index into those tracks
     * @param format Which format data to use from the TrackGroup
     * @param trackIdInCategory numeric index within the category, for creating track names
     */
    private fun getCreatedItem(type: Int, groupId: Int, index: Int, format: Format,
                               trackIdInCategory: Int): Item? {
        val name = when (type) {
            C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT -> {
                if (format.language == null) {
                    val id = if (type == C.TRACK_TYPE_TEXT)
                        R.string.subtitle_track_unknown_lang_item_name
                    else
                        R.string.audio_track_unknown_lang_item_name
                    val itemNamePattern = BaseApplication.getAppContext().resources.getString(id)
                    // The pattern gets a one-based number, so the first track without a language
                    // shows as item 1.
                    String.format(itemNamePattern, trackIdInCategory + 1)
                }
                else {
                    format.language!!
                }
            }
            // Video names use "%dx%d" with Locale.US so the digits stay ASCII and
            // setVideoResolution can split them on "x".
            C.TRACK_TYPE_VIDEO -> String.format(Locale.US, "%dx%d", format.width, format.height)
            else -> return null
        }
        val isSelection = when (type) {
            C.TRACK_TYPE_AUDIO -> getCurrentAudio() == name
            C.TRACK_TYPE_TEXT -> getCurrentText() == name
            C.TRACK_TYPE_VIDEO -> getCurrentVideoQuality() == name
            else -> false
        }
        return name.let { Item(it, isSelection, groupId, index) }
    }

    private fun getSubtitlesDisabled(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo): Boolean {
        // The track type constant is passed where a renderer index is expected, so this relies on
        // the two numbers matching; one group or none also counts as disabled.
        return selector.parameters.getRendererDisabled(
                C.TRACK_TYPE_TEXT) || mappedTrackInfo.getTrackGroups(
                C.TRACK_TYPE_TEXT).length <= 1
    }

    private fun getAudioDisabled(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo): Boolean {
        return selector.parameters.getRendererDisabled(
                C.TRACK_TYPE_AUDIO) || mappedTrackInfo.getTrackGroups(
                C.TRACK_TYPE_AUDIO).length <= 1
    }

    /**
     * Find the name of the currently playing track of the given type.
     *
     * @param rendererIndex which track type
     * @return the name of the track
     */
    private fun getCurrentlyPlayingTrackName(rendererIndex: Int): String {
        return if (rendererIndex == C.TRACK_TYPE_TEXT) {
            // With no preferred text language, subtitles are reported as "off".
            getCurrentText() ?: SUBS_OFF
        } else {
            getCurrentAudio() ?:
            getCurrentAudioFromTrackList()
        }
    }

    private fun getCurrentText(): String? {
        val preferredTextLanguages = selector.parameters.preferredTextLanguages
        return if (!preferredTextLanguages.isEmpty()) {
            preferredTextLanguages[0]
        } else null
    }

    private fun getCurrentAudio(): String? {
        val preferredAudioLanguages = selector.parameters.preferredAudioLanguages
        return if (!preferredAudioLanguages.isEmpty()) {
            preferredAudioLanguages[0]
        } else null
    }

    private fun getCurrentVideoQuality(): String {
        return if (isAutoVideoQualitySet()) getAutoResolution(resources)
        else "${selector.parameters.maxVideoWidth}x${selector.parameters.maxVideoHeight}"
    }

    fun isAutoVideoQualitySet(): Boolean {
        val resolutionString = channelResolution.orEmpty()
        // Both the plain "auto" and the localized label are accepted; a null resolution counts as
        // not auto.
        return resolutionString == "auto" || resolutionString == resources.getString(R.string.track_selection_auto)
    }

    private fun getAutoResolution(resources: Resources): String {
        return resources.getString(R.string.track_selection_auto)
    }

    private fun getCurrentAudioFromTrackList(): String {
        val trackGroups = selector.currentMappedTrackInfo?.getTrackGroups(C.TRACK_TYPE_AUDIO) ?: return ""

        for (groupIndex in 0 until trackGroups.length) {
            val group = trackGroups.get(groupIndex)
            for (trackIndex in 0 until group.length) {
                val language = group.getFormat(trackIndex).language
                if (language != null) {
                    return language
                }
            }
        }

        return ""
    }
}
