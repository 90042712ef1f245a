/*
 * CMS request outcome: Success holds the data, Error holds a throwable and an optional message.
 */
package com.brivofen.android.ottplayer.service.cms.base

sealed class CmsResult<out T> {
    data class Success<out T>(val data: T) : CmsResult<T>()

    data class Error<out T>(val error: Throwable?, val message: String? = null) : CmsResult<T>()
}
