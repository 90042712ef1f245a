/*
 * Default CMS host and the field used to filter documents by type.
 */
package com.brivofen.android.ottplayer.service.cms.prismic

internal const val BASE_URL = "https://cms-content.example/"
internal const val DOCUMENT_TYPE_FILTER = "document.type"
