/*
 * Converts guide and channel network models to database models and back, with list overloads that
 * map item by item in order. Toward the database, missing text becomes an empty string and missing
 * lists become empty lists; the reverse rebuilds photos and director persons from flat fields.
 * JvmName fixes the Java class name for these top-level functions.
 */
@file:JvmName("DbModelMapperKt")

package com.brivofen.android.ottplayer.dbupdateservice

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EpgNumeration
import com.brivofen.android.ottplayer.backend.rest.model.Person
import com.brivofen.android.ottplayer.backend.rest.model.Photo
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.model.ChannelItem

fun mapEpgModel(model: EPG): EpgDbModel {
    val stop = model.stop
    val major_category = model.major_category ?: ""
    val title = model.title ?: ""
    val start = model.start
    val chan_name = model.chan_name ?: ""
    val chan_id = model.chan_id ?: ""
    val vendorsubtitle = model.vendorsubtitle ?: ""
    val valid = model.valid
    val categories = model.categories ?: arrayListOf()
    val year = model.year ?: ""
    val originalTitle = model.originalTitle ?: ""
    // Falls back to shortText when shortSummary is null or empty, so the result is null only if
    // both are missing.
    val shortSummary = model.shortSummary.takeIf { it.isNullOrEmpty().not() } ?: model.shortText
    val country = model.country ?: arrayListOf()
    val actors = model.actors ?: arrayListOf()
    // A null numeration gives empty strings for both episode and season.
    val episodeNumber = model.numeration?.episodeNumber ?: ""
    val seasonNumber = model.numeration?.seasonNumber ?: ""
    val ageRestriction = model.ageRestriction
    val overallRating = model.rating?.overall
    val cover = model.cover ?: ""
    val thumbnail = model.thumbnail ?: ""
    // Keeps names of persons whose function equals director ignoring case, dropping null or empty
    // names; for example (director, A), (actor, B), (Director, empty) yield [A]. Null persons
    // gives null.
    val director = model.persons?.mapNotNull {
        return@mapNotNull if (it.function.equals("director", true)) {
            it.name.takeIf { it.isNullOrEmpty().not() }
        } else null
    }

    return EpgDbModel(stop, major_category, title, start, chan_name, chan_id,
        vendorsubtitle, valid, categories, year, originalTitle, shortSummary,
        country, actors, episodeNumber, seasonNumber, ageRestriction, overallRating,
        cover, thumbnail, director)
}

fun mapEpgModel(model: List<EPG>) = model.map {
    return@map mapEpgModel(it)
}

/**
 * Photos are always rebuilt as a cover and a thumbnail entry, even when those strings are empty.
 */
fun mapEpgDbModel(model: EpgDbModel): EPG {
    val photos: List<Photo> = arrayListOf(
        Photo("cover", model.cover),
        Photo("thumbnail", model.thumbnail)
    )

    val directors = model.directors?.mapNotNull {
        return@mapNotNull if(it.isNullOrEmpty().not()) Person(Person.DIRECTOR, it) else null
    }

    val epg = EPG(model.stop,
        model.majorCategory,
        model.title,
        model.start,
        model.channelName,
        model.channelId,
        model.vendorSubtitle,
        model.categoties,
        EpgNumeration(model.episode,
            model.season),
        model.ageRestriction,
        model.actors,
        model.country,
        model.year,
        model.originalTitle,
        model.shortSummary,
        model.overallRating)
    // These values are not passed to the constructor call above, so they are set here afterwards.
    epg.apply {
        valid = model.valid
        isHasReminder = model.hasReminder
        this.photos = photos
        persons = directors
    }
    return epg
}

fun mapEpgDbModel(model: List<EpgDbModel>) = model.map {
    return@map mapEpgDbModel(it)
}

fun mapChannelModel(channel: ChannelItem): ChannelDbModel {
    // Null text fields become empty strings, while category, position, age and access are copied
    // as they are, nulls included.
    val name = channel.name ?: ""
    val id = channel.id ?: ""
    val category = channel.category
    val tumblrUrl = channel.tumblrUrl ?: ""
    val position = channel.position
    val age = channel.age
    val audio = channel.audio ?: ""
    val subtitles = channel.subtitles ?: ""
    val resolution = channel.resolution ?: ""
    // Only the png350LeftWhite image is kept, stored as logos; null images gives empty logos and
    // base URL.
    val png350LeftWhite = channel.images?.png350LeftWhite ?: ""
    val baseUrl = channel.images?.baseURL ?: ""
    val access = channel.access
    // Missing flags default to visible and unlocked.
    val visibility = channel.isVisible ?: true
    val locked = channel.isLocked ?: false

    return ChannelDbModel(name, id, category, tumblrUrl, position,
            age, audio, subtitles, resolution, png350LeftWhite,
            baseUrl, access, visibility, locked)
}

fun mapChannelModel(channels: Collection<ChannelItem>) = channels.map {
    mapChannelModel(it)
}
