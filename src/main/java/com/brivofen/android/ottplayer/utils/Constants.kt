/*
 * Holds app-wide constant values: a flavour name, video resolution heights and labels, date
 * patterns, time intervals, and string keys for saving or passing channel data.
 */
package com.brivofen.android.ottplayer.utils

import java.util.concurrent.TimeUnit

/**
 * A common constants class
 */
object Constants {

    //Flavours
    const val BULSATCOM_FLAVOUR = "bulsatcom"

    // Video Resolutions
    const val SD_TEXT = "SD"
    const val HD_TEXT = "HD"
    /**
     * FHD, HD and UHD are video heights in lines: 1080, 720 and 2160.
     */
    const val FHD = 1080
    const val FHD_TEXT = "FHD"
    const val HD = 720
    const val UHD = 2160
    const val FOURK_TEXT = "4K"
    const val TWOK_TEXT = "2K"
    const val AUTO = "auto"
    const val AUTO_TEXT = "AUTO"
    const val RESOLUTION_SPLIT_CHARACTER = "x"

    const val HOURS_AND_MINUTES_FORMAT = "HH:mm"
    const val CURRENT_DAY_OF_MONTH_FORMAT = "dd MMMM"
    const val CURRENT_DAY_OF_WEEK_FORMAT = "EEEE"
    /**
     * One minute in milliseconds, 60 × 1000.
     */
    const val ONE_MINUTE = 60000L

    const val LAST_CHANNEL_ID = "last_channel_id"
    const val LAST_EPG_START = "last_epg_start"

    /** Time in seconds to miss forward and backward */
    const val SEEK_INTERVAL = 10L

    /** Time in milliseconds to wait before scrolling long texts */
    const val TITLE_SCROLL_DELAY = 1500L

    /**
     * These thresholds are in seconds: 10 days is 864000 and 2 days is 172800. They are val rather
     * than const because they come from a function call.
     */
    val VOD_ITEM_IS_NEW_THRESHOLD = TimeUnit.DAYS.toSeconds(10)
    val VOD_ITEM_IS_EXPIRING_SOON_THRESHOLD = TimeUnit.DAYS.toSeconds(2)

    const val CHANNEL_ID_KEY = "CHANNEL_ID_KEY"
    const val FAVORITE_CHANNEL_ID_KEY = "FAVORITE_CHANNEL_ID_KEY"
    const val CHANNEL_POSITION_KEY = "CHANNEL_POSITION_KEY"
    const val CHANNEL_EPG_START_KEY = "CHANNEL_EPG_START_KEY"

    const val DIRECTOR = "director"
}
