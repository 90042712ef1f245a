/*
 * Builds channel logo URLs by joining the base URL of an Images with one of its PNG file fields; a
 * null Images or a null field is written as "null" in the result.
 */
package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.backend.rest.model.Images

object ChannelLogosUtil {

    fun extractWhiteLogo(images: Images?): String {
        return images?.baseURL + images?.png350White
    }

    fun extractLeftWhiteLogo(images: Images?): String {
        return images?.baseURL + images?.png350LeftWhite
    }

    fun extractBigWhiteLogo(images: Images?): String {
        return images?.baseURL + images?.png700White
    }

}
