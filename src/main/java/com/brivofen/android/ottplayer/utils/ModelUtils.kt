/*
 * Extension helpers that turn channel and VOD models into display strings and status flags. The
 * VOD availability helpers share one window test, validFrom <= now <= valid, over the item's epgs
 * entries. isExpiringSoon builds on getExpiryTime, and isComingSoon builds on
 * getValidFromTimestamp.
 */
package com.brivofen.android.ottplayer.utils

import android.text.format.DateFormat
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD
import com.brivofen.android.ottplayer.model.ChannelItem
import java.util.Calendar
import java.util.TimeZone
import kotlin.comparisons.nullsLast

private const val HDMinResolution = 720

/**
 * Reads maxResolution as "WxH" and tests the height. For example, "1280x720" has height 720, which
 * is at least 720, so it is true. "720", a non-numeric height or a null value gives false.
 */
fun ChannelItem.isHD() =
    maxResolution?.split("x")?.let { components ->
        components.size > 1 && (components[1].toIntOrNull() ?: 0) >= HDMinResolution
    } == true

/**
 * Includes the current programme's start, so a channel whose running programme changed counts as
 * different even if the other fields match.
 */
fun ChannelItem.isEqualTo(other: ChannelItem?) =
    name == other?.name
            && channelNumber == other?.channelNumber
            && currentEpg?.start == other?.currentEpg?.start
            && access == other?.access
            && isLocked == other?.isLocked

fun ChannelItem.isRadio() = category == 90L

fun EPG.getDate(): String {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeUtil.getCurrentTimeZone()))
    // start is in seconds, so it is scaled to milliseconds before being formatted in the zone from
    // TimeUtil.
    calendar.timeInMillis = this.start.times(1000)
    return DateFormat.format("dd/MM/yyyy", calendar).toString()
}

fun EPGVOD.getDescriptionInfo(): String {
    val list = arrayListOf<String>()
    this.major_category?.let { list.add(it) }
    this.minorCategories?.firstOrNull()?.let { list.add(it) }
    this.ageRestriction?.let { list.add(it) }

    // The postfix always adds a trailing bar. ["Drama", "16"] gives "Drama | 16 |", and an empty
    // list gives " |".
    return list.joinToString(separator = " | ", postfix = " |")
}

/**
 * Matches "director" in any letter case, skips entries without a name and keeps at most two. It
 * returns "" when persons is null.
 */
fun EPGVOD.getDirector(): String = this.persons?.filter {
    it.function.equals("director", ignoreCase = true)
}?.mapNotNull { it.name }?.take(2)?.joinToString(", ") ?: ""

/**
 * Prefers overall and falls back to overallMP, then halves it, so 8.0 becomes 4.0. It gives 0.0
 * when both are absent.
 */
fun EPGVOD.getRatingChecked() = (this.rating?.overall ?: this.rating?.overallMP)?.div(2) ?: 0.0

fun EPGVOD.isMovie(): Boolean = if (this.epgs.isNullOrEmpty()) true else this.epgs.size <= 1

/**
 * Returns the latest end among the windows that contain now, or 0 when none does.
 */
fun EPGVOD.getExpiryTime(now: Long) = epgs?.filter { now <= it.valid && it.validFrom <= now }
    ?.maxByOrNull { it.valid }?.valid ?: 0

fun EPGVOD.getValidFromTimestamp() = epgs?.minByOrNull { it.validFrom }?.validFrom ?: 0

// Uses the earliest start of the latest-starting season among the currently valid episodes
fun EPGVOD.isNew(now: Long, threshold: Long = Constants.VOD_ITEM_IS_NEW_THRESHOLD): Boolean =
    epgs?.filter { now <= it.valid && it.validFrom <= now }?.let { epgs ->
        when {
            // A single valid entry needs no season grouping.
            epgs.size == 1 -> epgs.first().validFrom
            else -> epgs.groupBy {
                try {
                    // A season number that is not numeric throws from toInt and falls into the
                    // null group with the unnumbered entries.
                    it.numeration?.seasonNumber?.toInt()
                } catch (e: Exception) {
                    null
                }
            }
                .toSortedMap(nullsLast())
                .mapValues { (_, epgs) -> epgs.minOf { it.validFrom } }
                .maxByOrNull { it.value }
                ?.value
        }
    }?.let { lastEpgValidFrom -> (now - lastEpgValidFrom) <= threshold } == true

fun EPGVOD.isComingSoon(now: Long) = getValidFromTimestamp() > now

/**
 * getExpiryTime returns 0 when nothing is valid, so the first check keeps that case from counting
 * as expiring.
 */
fun EPGVOD.isExpiringSoon(now: Long, threshold: Long = Constants.VOD_ITEM_IS_EXPIRING_SOON_THRESHOLD): Boolean {
    val expiryTime = getExpiryTime(now)
    return expiryTime > now && expiryTime - now <= threshold
}
