/*
 * Formats EPG programme data into display strings and loads programme artwork into image views.
 * The text builders share one pattern: each adds optional EPG fields to a StringBuilder, joins
 * them with a separator and skips null, empty or "0" values, and country codes pass through
 * getCountry. The image loaders choose a source by comparing the programme's times with
 * ServerTimeHelper. A current programme gets a live thumbnail from ChannelController, a programme
 * that has not ended gets a local placeholder, and an ended one gets the given URL or a VOD
 * thumbnail. The object keeps no mutable state.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import java.util.concurrent.TimeUnit

object EPGInfoUtil {
    const val MAX_SYMBOLS_TITLE_VIEW = 33;
    const val MAX_SYMBOLS_ACTORS = 67;
    /**
     * Shows the text, or hides the view with INVISIBLE so that it keeps its layout space. When
     * hidden, the old text is not cleared. A null view makes the call do nothing.
     */
    fun setTextOrMakeInvisible(title: String?, titleTextView: TextView?) {
        if (!title.isNullOrBlank()) {
            titleTextView?.visibility = View.VISIBLE
            titleTextView?.text = title
        } else {
            titleTextView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Does the same as setTextOrMakeInvisible but uses GONE, so the view is removed from the
     * layout and nearby views move into its space.
     */
    fun setTextOrHide(text: String?, textView: TextView?) {
        if (!text.isNullOrBlank()) {
            textView?.visibility = View.VISIBLE
            textView?.text = text
        } else {
            textView?.visibility = View.GONE
        }
    }

    /**
     * Builds a filter that shows programmes that have not started in greyscale (saturation 0) and
     * all others in full colour (saturation 1, the identity matrix). The start time is multiplied
     * by 1000 before it is compared with ServerTimeHelper.getCurrentTime.
     */
    fun getColorMatrixColorFilter(model: EPG): ColorMatrixColorFilter {
        val matrix = ColorMatrix()
        val saturation = if ((model.start * 1000) > ServerTimeHelper.getCurrentTime()) {
            0f
        } else {
            1f
        }
        matrix.setSaturation(saturation)
        return ColorMatrixColorFilter(matrix)
    }


    /**
     * Builds a line of year, countries and actors. For example, year "2019", countries
     * ["USA","GB","F","D"] and actors ["A","B"] give "2019, " then the names for the first three
     * codes joined by " | ", then " | ", the featuring string, a space and "A, B".
     */
    fun getActorsText(
        context: Context,
        epg: EPG,
        separator: String = " | "
    ): String {
        val stringBuilder = StringBuilder()
        if (!epg.year.isNullOrEmpty()) {
            stringBuilder.append(epg.year).append(", ")
        }
        if (!epg.country.isNullOrEmpty()) {
            // Only the first three countries are used, and each code goes through getCountry.
            stringBuilder.append(epg.country?.take(3)?.map {
                getCountry(it)
            }?.joinToString(separator, prefix = ""))
        }
        // The separator goes between countries and actors only when both are present, so neither
        // side leaves a trailing separator.
        if (!epg.country.isNullOrEmpty() && !epg.actors.isNullOrEmpty()) {
            stringBuilder.append(separator)
        }
        if (!epg.actors.isNullOrEmpty()) {
            // At most five actors are listed, joined by commas.
            stringBuilder.append(context.getString(R.string.featuring)).append(" ")
                .append(epg.actors?.take(5)?.joinToString(", "))
        }
        return stringBuilder.toString()
    }

    /**
     * Builds a line of major category, up to two categories and the age restriction. For example,
     * "Film", ["Drama","Comedy","War"] and "16" give "Film | Drama | Comedy | 16+".
     */
    fun getCategoriesText(
        epg: EPG,
        separator: String = " | "
    ): String {
        val stringBuilder = StringBuilder()
        if (!epg.major_category.isNullOrEmpty()) {
            stringBuilder.append(epg.major_category)
        }
        if (!epg.categories.isNullOrEmpty()) {
            // The prefix puts a separator before the first category as well as between categories.
            stringBuilder.append(epg.categories?.take(2)?.joinToString(
                separator,
                prefix = separator
            ))
        }
        val ageRestriction: String? = epg.ageRestriction
        // An age of "0" means no restriction and is left out. A "+" is added only when the value
        // lacks one, so "12+" stays as it is.
        if (!ageRestriction.isNullOrEmpty() && ageRestriction != "0") {
            stringBuilder.append(separator)
            stringBuilder.append(if (ageRestriction.contains("+")) ageRestriction else ageRestriction + "+")
        }
        if ((epg.rating?.overall != null
                    && epg.rating?.overall!! > 0)
        ) {
            stringBuilder.append(separator)
        }
        return stringBuilder.toString()
    }

    /**
     * Builds a label from the season and episode numbers, treating empty or "0" as absent. Season
     * "2" with episode "5" uses the combined pattern, season "2" with episode "0" uses only the
     * season pattern, and if both are absent the result is vendorSubtitle, which may be null.
     */
    fun getSeasonText(
        context: Context,
        numeration: EpgNumeration?,
        vendorSubtitle: String?
    ): String? {
        var seasonNumber = numeration?.seasonNumber
        var episodeNumber = numeration?.episodeNumber
        val hasSeason = !seasonNumber.isNullOrEmpty() && seasonNumber != "0"
        val hasEpisode = !episodeNumber.isNullOrEmpty() && episodeNumber != "0"
        return if (hasSeason && hasEpisode) context.getString(
            R.string.season_episode_pattern, seasonNumber, episodeNumber
        ) else if (hasSeason) context.getString(
            R.string.season_pattern, seasonNumber
        ) else if (hasEpisode) context.getString(
            R.string.episode_pattern, episodeNumber
        ) else vendorSubtitle
    }

    /**
     * Maps a country code or name to its Bulgarian name; unknown values are returned as is.
     */

    private fun getCountry(rawCountry: String?): String = when (rawCountry) {
        "AUS" -> "Австралия"
        "Italija", "I" -> "Италия"
        "A" -> "Австрия"
        "D" -> "Германия"
        "E" -> "Испания"
        "F" -> "Франция"
        "J" -> "Япония"
        "CH" -> "Швейцария"
        "CS" -> "Чехословакия"
        "CZ" -> "Чехия"
        "DK" -> "Дания"
        "GB" -> "Великобритания"
        "HK" -> "Хонгконг"
        "NL" -> "Нидерландия"
        "SU" -> "СССР"
        "UA" -> "Украйна"

        "BRS" -> "Беларус"
        "BUL" -> "България"
        "CDN" -> "Канада"
        "CHN" -> "Китай"
        "COR" -> "Корея"
        "FIN" -> "Финландия"
        "IRL" -> "Ирландия"
        "LUX" -> "Люксембург"
        "PHI" -> "Филипини"
        "PUR" -> "Пуерто Рико"
        "RUS" -> "Русия"
        "TRK" -> "Турция"
        "USA" -> "САЩ"
        "MEX " -> "Мексико"
        "Velika Britanija" -> "Великобритания"
        else -> rawCountry ?: ""
    }


    /**
     * Builds a line like getActorsText but puts countries before the year. Each country is
     * followed by a space, so ["USA"] and "1999" give the mapped name, a space and "1999". Actors
     * follow after the separator.
     */
    fun getCountryYearAndActorsAsText(
        context: Context,
        epg: EPG,
        separator: String = " | "
    ): String {
        val stringBuilder = StringBuilder()
        if (!epg.country.isNullOrEmpty()) {
            stringBuilder.append(epg.country?.take(3)?.map {
                getCountry(it)
            }?.joinToString(separator, prefix = "", postfix = " "))
        }
        if (!epg.year.isNullOrEmpty()) {
            stringBuilder.append(epg.year)
        }
        if (!epg.actors.isNullOrEmpty()) {
            stringBuilder.append(separator).append(context.getString(R.string.featuring))
                .append(" ")
                .append(epg.actors?.take(5)?.joinToString(", "))
        }
        return stringBuilder.toString()
    }

    /**
     * Builds a line like getCategoriesText, adds the season text from getSeasonText before the age
     * restriction, and leaves out the rating step.
     */
    fun getCategroiesTextPlusSeasonsAndAgeRest(
        ctx: Context,
        epg: EPG,
        separator: String = " | "
    ): String {

        val stringBuilder = StringBuilder()
        if (!epg.major_category.isNullOrEmpty()) {
            stringBuilder.append(epg.major_category)
        }
        if (!epg.categories.isNullOrEmpty()) {
            stringBuilder.append(epg.categories?.take(2)?.joinToString(
                separator,
                prefix = separator
            ))
        }
        val seasonText = getSeasonText(ctx, epg.numeration, epg.vendorsubtitle)
        // Season text is added only when numeration exists. If both numbers are "0", getSeasonText
        // returns the vendor subtitle, but neither branch matches, so the subtitle is not shown. A
        // null numeration also leaves the subtitle out.
        if (seasonText != null && epg.numeration != null && epg.numeration?.episodeNumber != "0") {
            stringBuilder.append(separator)
            stringBuilder.append(seasonText)
        } else if (seasonText != null && epg.numeration?.seasonNumber != "0" && epg.numeration != null) {
            stringBuilder.append(separator)
            stringBuilder.append(seasonText)
        }
        val ageRestriction: String? = epg.ageRestriction
        if (!ageRestriction.isNullOrEmpty() && ageRestriction != "0") {
            stringBuilder.append(separator)
            stringBuilder.append(if (ageRestriction.contains("+")) ageRestriction else "$ageRestriction+")
        }
        return stringBuilder.toString()
    }

    /**
     * Loads a programme cover with an authorization header. A live programme takes its thumbnail
     * at the current server second, a programme that has not ended gets a local drawable and no
     * network request, and an ended programme with no cover URL falls back to the VOD thumbnail at
     * its start time.
     */
    fun loadCover(
        context: Context,
        epg: EPG,
        cover: String?,
        targetImage: ImageView,
        options: RequestOptions? = null
    ) {

        // The error drawable is set only on the default options. Options passed in by the caller
        // are used unchanged.
        val optionsToUse = options ?: RequestOptions()
            .error(R.drawable.no_info_cover)

        var coverUrlToLoad = cover
        // If this is live
        if (epg.isCurrent) {
            coverUrlToLoad = ChannelController.getThumbForLive(
                epg.chan_id,
                ServerTimeHelper.getCurrentTimeInSecconds()
            )
            // If this is not ended by current time set a drawable and return
        } else if ((epg.stop * 1000) >= ServerTimeHelper.getCurrentTime()) {
            targetImage.setImageDrawable( context.getDrawable(R.drawable.card_next_cover) )
            return
            // If this is vod
        } else if (coverUrlToLoad.isNullOrEmpty()) {
            coverUrlToLoad = ChannelController.getThumbForVod(epg.chan_id, epg.start)
        }

        // The bearer token is read from the current login data on every call, so each request uses
        // whatever token is current at that moment.
        val authHeader = "Bearer " + AuthenticationManager.getInstance().loginData.accessToken
        val headers: LazyHeaders =
            LazyHeaders.Builder().addHeader("Authorization", authHeader).build()
        val authGlideUrl = GlideUrl(coverUrlToLoad, headers)
        Glide.with(context)
            .load(authGlideUrl)
            .addListener(object : RequestListener<Drawable?> {
                // Control manually when the request fails to load the resource
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true tells Glide that the failure has been handled, so Glide does
                    // not apply its own error handling to the target. The fallback image is set
                    // here directly.
                    targetImage.setImageResource( R.drawable.no_info_cover )
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the loaded drawable into the target as
                    // usual.
                    return false
                }

            })
            .apply(optionsToUse)
            .into(targetImage);
    }

    /**
     * Loads the live thumbnail for the current programme, a placeholder for
     * upcoming ones and the given URL (or the VOD thumbnail) for ended ones.
     */
    fun loadThumbnail(
        context: Context,
        epg: EPG,
        thumbnailUrl: String?,
        targetImage: ImageView,
        errorOptions: RequestOptions
    ) {
        // If this is live
        if (epg.isCurrent) {
            // Unlike loadCover, thumbnails are loaded without an authorization header, and error
            // handling comes only from errorOptions.
            val thumbUrlToLoad = ChannelController.getThumbForLive(
                epg.chan_id,
                ServerTimeHelper.getCurrentTimeInSecconds()
            )
            Glide.with(context)
                .load(thumbUrlToLoad)
                .apply(errorOptions)
                .into(targetImage);
            // If this is not ended by current time set a drawable and return
        } else if ((epg.stop * 1000) >= ServerTimeHelper.getCurrentTime()) {
            // A programme that is not current and has not ended gets the next-programme
            // placeholder and no network request.
            targetImage.setImageDrawable( context.getDrawable(R.drawable.card_next_thumbnail) )
            return
            // If this is vod
        } else if (!epg.isCurrent && (epg.stop * 1000) < ServerTimeHelper.getCurrentTime()) {
            // An ended programme uses the given URL when it is present. Otherwise the VOD
            // thumbnail is taken from the channel at the programme's start time.
            val thumbUrlToLoad = if (thumbnailUrl.isNullOrEmpty()) {
                ChannelController.getThumbForVod(epg.chan_id, epg.start)
            } else {
                thumbnailUrl
            }

            Glide.with(context)
                .load(thumbUrlToLoad)
                .apply(errorOptions)
                .into(targetImage)
        }
    }

    /**
     * Formats the duration text
     *
     * @param context a context
     * @param epg the EPG entry
     * @return hours and minutes, or the unknown-duration text
     */
    fun getDuration(context: Context, epg: EPG?): String {
        val resources = context.resources
        // Start and stop are read as seconds. A programme whose stop is not after its start, or a
        // null EPG, gets the unknown-duration text.
        if (epg != null && epg.stop > epg.start) {
            val duration =
                epg.stop - epg.start;
            // Whole hours are worked out first, and their seconds are subtracted to get the
            // leftover minutes. For example, 5400 seconds gives hours=1 and secondsInHours=3600,
            // so minutes=(5400-3600)/60=30.
            var hours = TimeUnit.HOURS.convert(duration, TimeUnit.SECONDS)
            val secondsInHours = TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS)
            val minutes = TimeUnit.MINUTES.convert(duration - secondsInHours, TimeUnit.SECONDS)
            var result = ""
            if (hours > 0) {
                result += resources.getString(
                    R.string.epg_info_title_view_duration_hours_format,
                    hours
                )
            }
            // A space is added only when hours were written, so "1h 30m"-style output never starts
            // with a space. A duration under one minute leaves both parts out and returns an empty
            // string.
            if (minutes > 0) {
                if (result.isNotEmpty()) {
                    result += " "
                }
                result += resources.getString(
                    R.string.epg_info_title_view_duration_minutes_format,
                    minutes
                )
            }
            return result
        } else {
            return resources.getString(R.string.epg_info_title_view_duration_unknown)
        }
    }

    /**
     * Formats the Age rating text
     *
     * @param epg current episode
     * @return Age rating text
     */
    fun getAgeRating(epg: EPG?): String? {
        val ageRating = epg?.ageRestriction
        // "0", "0+" and empty values mean no rating and give null. Other values always end with
        // "+", so "12" becomes "12+".
        return if (ageRating.isNullOrEmpty() || ageRating == "0" || ageRating == "0+") {
            null
        } else {
            if (!ageRating.contains("+")) {
                "$ageRating+"
            } else {
                ageRating
            }
        }
    }

    /**
     * Formats Director names
     *
     * @param epg current episode
     * @return Names of directors
     */
    fun getDirector(epg: EPG?): String? {
        // Keeps only the people whose function matches "director", ignoring case, and joins their
        // names. If there are people but none are directors, the result is an empty string rather
        // than null.
        return epg?.persons?.mapNotNull {
            if (it.function.equals(
                    "director",
                    true
                )
            ) it.name else null
        }?.joinToString(", ")
    }

    /**
     * Formats cast names
     *
     * @param epg current episode
     * @return Names of cast, or null if there are none
     */
    fun getCast(epg: EPG?): String? {
        return epg?.actors?.let { if (it.isNotEmpty()) it.joinToString(", ") else null }
    }

    /**
     * The minimum vertical resolution, in pixels, for a channel to count as HD.
     */
    private const val HD_HEIGHT_THRESHOLD = 720

    /**
     * Decides if an episode should be presented as HD, based on the
     * height in its channel's max resolution
     *
     * @param epg current episode
     * @return true if HD
     */
    fun isHD(epg: EPG?): Boolean {
        // An unknown channel or a null EPG means not HD.
        val channel = ChannelController.getChannelItemByID(epg?.chan_id) ?: return false

        // The resolution is expected in the form "WIDTHxHEIGHT", with x in either case. For
        // example, "1920x1080" gives a height of 1080, which is at least 720, so the result is
        // true. A malformed value or a non-numeric height counts as 0 and gives false.
        val resolution = channel.maxResolution?.split('x', ignoreCase = true)
        return resolution?.size == 2 && (resolution[1].toIntOrNull()
            ?: 0) >= HD_HEIGHT_THRESHOLD
    }


}
