/*
 * Maps category ids to icon drawables and hands out background drawables by list position. Channel
 * categories are keyed by String ids and content categories by Int ids, so each lookup only
 * matches ids of its own type. The three background lists are fixed and shared, and a position at
 * or past a list's end gets the list's first drawable instead of wrapping around.
 */
package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.Category
import com.brivofen.android.ottplayer.leanback.launcher.archive.ArchiveCategoryUi

object CategoriesUtil {

    /**
     * Constants for the different category types
     */
    const val CAT_SEARCH = 1L
    const val CAT_TV_CHANNELS = 2L
    const val CAT_MOST_WATCHED = 3L
    const val CAT_RECORDED = 4L
    const val CAT_VOD = 5L
    const val CAT_PROFILE = 6L
    /**
     * The ids here mix Long, String and Int types: getChannelsCategoriesDrawable matches CAT_ALL
     * as a String, and getCatDrawable matches CAT_MYSHOWS and CAT_POPULAR as Int.
     */
    const val CAT_SETTINGS = "18"
    const val CAT_MYSHOWS = 98
    const val CAT_POPULAR = 99
    const val CAT_EPG_GRID = "21"
    const val CAT_EXIT = "17"
    const val CAT_ALL = "7777777"

    const val CHANNELS_RADIO = "90"

    private const val CHANNELS_FAVORITES = "0"
    private const val CHANNELS_OTHERS = "70"
    private const val CHANNELS_JOURNALISM = "10"
    private const val CHANNELS_SCIENTIFIC = "30"
    private const val CHANNELS_SPORT = "20"
    private const val CHANNELS_MOVIES = "40"
    private const val CHANNELS_KIDS = "60"
    private const val CHANNELS_MUSIC = "50"
    private const val CHANNELS_ADULT = "80"

    private const val CAT_KIDS = 140
    private const val CAT_NEWS = 110
    private const val CAT_MOVIES = 100
    private const val CAT_TV_SERIES = 105
    private const val CAT_SPORT_ESSENTIALS = 130
    private const val CAT_CULTURE = 160
    private const val CAT_JOURNALISM = 170
    private const val CAT_EDUCATION = 180
    private const val CAT_SPORT = 190
    private const val CAT_MUSIC = 150
    private const val CAT_SHOW = 120
    private const val CAT_OTHERS = 210

    /**
     * Twelve banner backgrounds, given out in category order by toArchiveCategoryUi.
     */
    private val archiveCategoriesBannerBackground = listOf(
        R.drawable.bbox_archive_banner_background_00,
        R.drawable.bbox_archive_banner_background_01,
        R.drawable.bbox_archive_banner_background_02,
        R.drawable.bbox_archive_banner_background_03,
        R.drawable.bbox_archive_banner_background_04,
        R.drawable.bbox_archive_banner_background_05,
        R.drawable.bbox_archive_banner_background_06,
        R.drawable.bbox_archive_banner_background_07,
        R.drawable.bbox_archive_banner_background_08,
        R.drawable.bbox_archive_banner_background_09,
        R.drawable.bbox_archive_banner_background_10,
        R.drawable.bbox_archive_banner_background_11
    )

    private val archiveCategoriesCarouselItemBackground = listOf(
        R.drawable.bbox_archive_carousel_item_background_00,
        R.drawable.bbox_archive_carousel_item_background_01,
        R.drawable.bbox_archive_carousel_item_background_02,
        R.drawable.bbox_archive_carousel_item_background_03,
        R.drawable.bbox_archive_carousel_item_background_04,
        R.drawable.bbox_archive_carousel_item_background_05,
        R.drawable.bbox_archive_carousel_item_background_06,
        R.drawable.bbox_archive_carousel_item_background_07,
        R.drawable.bbox_archive_carousel_item_background_08,
        R.drawable.bbox_archive_carousel_item_background_09,
        R.drawable.bbox_archive_carousel_item_background_10,
        R.drawable.bbox_archive_carousel_item_background_11
    )

    /**
     * This list has only four entries, so VOD positions 4 and up all get entry 00.
     */
    private val vodCategoriesCarouselItemBackground = listOf(
        R.drawable.bbox_vod_carousel_item_background_00,
        R.drawable.bbox_vod_carousel_item_background_01,
        R.drawable.bbox_vod_carousel_item_background_02,
        R.drawable.bbox_vod_carousel_item_background_03
    )

    /**
     * Takes a channel category id string. Null and CAT_ALL both give the all icon, and any id not
     * listed gives the other icon, the same as CHANNELS_OTHERS. For example, "20" gives the sport
     * icon.
     */
    fun getChannelsCategoriesDrawable(categoryId: String?): Int {
        return when (categoryId) {
            CHANNELS_FAVORITES -> R.drawable.ic_favorites
            CHANNELS_JOURNALISM -> R.drawable.journalistic
            CHANNELS_SCIENTIFIC -> R.drawable.education
            CHANNELS_SPORT -> R.drawable.sport
            CHANNELS_MOVIES -> R.drawable.popcorn
            CHANNELS_KIDS -> R.drawable.kids
            CHANNELS_MUSIC -> R.drawable.music
            CHANNELS_OTHERS -> R.drawable.other
            CHANNELS_ADULT -> R.drawable.adults
            CHANNELS_RADIO -> R.drawable.ic_radio_white
            null, CAT_ALL -> R.drawable.all
            else -> R.drawable.other
        }
    }

    fun getVodCarouselItemBackgroundDrawable(position: Int): Int {
        return vodCategoriesCarouselItemBackground.run {
            // Positions past the end do not cycle: with four entries, position 3 gives entry 03,
            // but 4 and 9 both give entry 00.
            val index = if (position >= size) {
                0
            } else {
                position
            }
            get(index)
        }
    }

    fun getArchiveCategoryCarouselItemBackgroundDrawable(position: Int): Int {
        return archiveCategoriesCarouselItemBackground.run {
            // This uses the same clamping as the VOD lookup, over twelve entries: position 11
            // gives entry 11, and position 12 or more gives entry 00.
            val index = if (position >= size) {
                0
            } else {
                position
            }
            get(index)
        }
    }

    /**
     * Pairs each category with a banner by its index in the list, keeping the list's order and
     * size. With 14 categories, the first 12 get banners 00 to 11 and the last two both get 00.
     */
    fun toArchiveCategoryUi(categories: List<Category>): List<ArchiveCategoryUi> {
        var counter = 0
        return categories.map {
            // counter is read before it is incremented, so the first category uses index 0.
            val backgroundIndex = if (counter >= archiveCategoriesBannerBackground.size) {
                0
            } else {
                counter
            }
            val background = archiveCategoriesBannerBackground[backgroundIndex]
            counter++
            ArchiveCategoryUi(it, background)
        }
    }

    /**
     * Looks up an icon for an Int content category id. CAT_SPORT and CAT_SPORT_ESSENTIALS share
     * the sport icon, and CAT_SHOW and CAT_MYSHOWS share the shows icon. Any other id, such as 0,
     * gives the other icon.
     */
    fun getCatDrawable(categoryId: Int): Int {
        return when (categoryId) {
            CAT_MUSIC -> R.drawable.music
            CAT_CULTURE -> R.drawable.culture
            CAT_EDUCATION -> R.drawable.education
            CAT_SPORT,
            CAT_SPORT_ESSENTIALS -> R.drawable.sport
            CAT_JOURNALISM -> R.drawable.journalistic
            CAT_NEWS -> R.drawable.news
            CAT_MOVIES -> R.drawable.popcorn
            CAT_KIDS -> R.drawable.kids
            CAT_SHOW,
            CAT_MYSHOWS-> R.drawable.shows
            CAT_TV_SERIES -> R.drawable.cinema
            CAT_POPULAR -> R.drawable.most_watched
            else -> R.drawable.other
        }
    }

}
