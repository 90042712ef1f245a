/*
 * Holds one programme guide entry; mapEpgModel builds it from an EPG and mapEpgDbModel turns it
 * back, with start, stop and valid as required longs.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class EpgDbModel(
    val stop: Long,
    val majorCategory: String?,
    val title: String?,
    val start: Long,
    val channelName: String?,
    val channelId: String,
    val vendorSubtitle: String?,
    val valid: Long,
    val categoties: List<String>?,
    val year: String?,
    val originalTitle: String?,
    val shortSummary: String?,
    val country: List<String>?,
    val actors: List<String>?,
    val episode: String?,
    val season: String?,
    val ageRestriction: String?,
    val overallRating: Double?,
    val cover: String?,
    val thumbnail: String?,
    val directors: List<String?>?,
) {
    /**
     * Declared outside the constructor, so mapEpgModel always leaves it false; mapEpgDbModel
     * copies it into the EPG's reminder flag.
     */
    var hasReminder = false
}
