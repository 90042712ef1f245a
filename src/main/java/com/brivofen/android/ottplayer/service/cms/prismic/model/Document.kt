/*
 * Holds one CMS document as Gson decodes it from JSON; the type-specific content stays in data as
 * an unparsed JsonElement for callers to decode.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The JSON key lang maps to language, and every other property uses its key name unchanged.
 */
data class Document(
    @SerializedName("id") val id: String,
    @SerializedName("uid") val uid: String,
    @SerializedName("type") val type: String,
    @SerializedName("href") val href: String,
    @SerializedName("lang") val language: String,
    @SerializedName("data") val data: JsonElement,
    @SerializedName("slugs") val slugs: List<String>
)
