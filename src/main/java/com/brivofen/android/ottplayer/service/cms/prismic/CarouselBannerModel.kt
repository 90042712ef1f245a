/*
 * Gson model for one carousel banner in a launcher document, mapping CMS field names to
 * properties. processLauncherDocument drops banners without a non-empty image URL, parses
 * channelPosition to an integer, and takes the first element of title and shortDescription.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.annotations.SerializedName
import com.brivofen.android.ottplayer.service.cms.prismic.model.Image
import com.brivofen.android.ottplayer.service.cms.prismic.model.Link
import com.brivofen.android.ottplayer.service.cms.prismic.model.Title

data class CarouselBannerModel(
    @SerializedName("full_screen_image")
    val image: Image?,
    @SerializedName("video_file")
    val video: Link.Media?,
    @SerializedName("tv_show_id")
    val tvShowId: String?,
    @SerializedName("tv_channel_position")
    val channelPosition: String?,
    @SerializedName("vod_asset_id")
    val vodAssetId: String?,
    @SerializedName("external_link")
    val externalLink: Link.Web?,
    @SerializedName("title")
    val title: List<Title>,
    @SerializedName("short_description")
    val shortDescription: List<Title>,
)
