/*
 * Prismic extension functions that fetch documents by type and turn them into UI models. Each
 * loader calls searchDocumentsByType with an adapter listener. On success it converts the first
 * returned document; on error it passes the throwable and message unchanged to the caller's
 * listener. Conversion parses the document data with Gson into LauncherDocumentData or
 * StaticImageData.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.brivofen.android.ottplayer.carouselslider.CarouselItem
import com.brivofen.android.ottplayer.leanback.launcher.channels.ImageDataItem
import com.brivofen.android.ottplayer.service.cms.base.CmsApiListener
import com.brivofen.android.ottplayer.service.cms.base.CmsResult
import com.brivofen.android.ottplayer.service.cms.prismic.api.SearchResultResponse
import com.brivofen.android.ottplayer.service.cms.prismic.model.Document

/**
 * Document type keys for searchDocumentsByType; loadStaticImages uses CHANNEL_IMAGES_DOCUMENT_TYPE
 * itself, while loadCarouselBanners takes its type as a parameter.
 */
const val LAUNCHER_DOCUMENT_TYPE = "launcher"
const val CHANNEL_IMAGES_DOCUMENT_TYPE = "radio_images"
const val ARCHIVE_DOCUMENT_TYPE = "archive"
const val VOD_DOCUMENT_TYPE = "svod"
/**
 * Removed from image URLs, so "x.jpg?auto=compress,format" becomes "x.jpg?format".
 */
private const val AUTO_COMPRESS_URL_PARAM = "auto=compress,"


fun Prismic.loadCarouselBanners(
    listener: CmsApiListener<List<CarouselItem>>,
    documentType : String
) {
    searchDocumentsByType(
        documentType,
        object : CmsApiListener<SearchResultResponse?> {
            override fun onComplete(result: CmsResult<SearchResultResponse?>) {
                // A success with null data or no results still reports Success, carrying an empty
                // list.
                listener.onComplete(
                    when (result) {
                        is CmsResult.Success -> CmsResult.Success(
                            processLauncherDocument(result.data?.results)
                        )
                        is CmsResult.Error -> CmsResult.Error(result.error, result.message)
                    }
                )
            }
        }
    )
}

fun Prismic.loadStaticImages(
    listener: CmsApiListener<ImageDataItem?>
) {
    searchDocumentsByType(
        CHANNEL_IMAGES_DOCUMENT_TYPE,
        object : CmsApiListener<SearchResultResponse?> {
            override fun onComplete(result: CmsResult<SearchResultResponse?>) {
                // Only the first document is used; with no results the listener gets
                // Success(null).
                listener.onComplete(
                    when (result) {
                        is CmsResult.Success -> CmsResult.Success(
                            processStaticImageDataDocument(result.data?.results?.firstOrNull())
                        )
                        is CmsResult.Error -> CmsResult.Error(result.error, result.message)
                    }
                )
            }
        }
    )
}

private fun processStaticImageDataDocument(document: Document?): ImageDataItem? {
    return document?.data?.let {
        val staticImageData = Gson().fromJson(it, StaticImageData::class.java)
        // Arguments go in the order wallpaper, cover, then tumbUrl, each with the compress
        // parameter stripped.
        ImageDataItem(
            staticImageData.wallpaperUrl.url.replace(AUTO_COMPRESS_URL_PARAM, ""),
            staticImageData.coverImageUrl.url.replace(AUTO_COMPRESS_URL_PARAM, ""),
            staticImageData.tumbUrl.url.replace(AUTO_COMPRESS_URL_PARAM, "")
        )
    }
}

private fun processLauncherDocument(documents: List<Document>?): List<CarouselItem> {
    // The plain let runs even when the list is null or empty. Gson returns null for null input, so
    // document becomes null and the function returns an empty list.
    val document =
        documents?.firstOrNull().let {
            Gson().fromJson(it?.data, LauncherDocumentData::class.java)
        }
    // Banners with a null or empty image URL are dropped, so the empty-string fallback below never
    // applies; channelPosition "5" becomes 5 and "abc" becomes null.
    return document?.let {
        it.carouselBanners
            .filter { carouselBanner ->
                !carouselBanner.image?.url.isNullOrEmpty()
            }
            .map { carouselBanner ->
                CarouselItem.CarouselBanner(
                    carouselBanner.image?.url ?: "",
                    carouselBanner.tvShowId,
                    carouselBanner.channelPosition?.toIntOrNull(),
                    carouselBanner.vodAssetId,
                    carouselBanner.externalLink?.url,
                    carouselBanner.video?.url,
                    carouselBanner.title.firstOrNull()?.text ?: "",
                    carouselBanner.shortDescription.firstOrNull()?.text ?: ""
                )
            }
    } ?: emptyList()
}
