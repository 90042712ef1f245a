/*
 * Wraps the decoded refs list and finds single refs in it.
 */
package com.brivofen.android.ottplayer.service.cms.prismic.model

import com.google.gson.annotations.SerializedName

data class PrismicConfig(@SerializedName("refs") val refs: List<Ref>) {

    fun getMasterRef(): Ref? {
        return refs.firstOrNull { it.isMaster }
    }

    /**
     * Compares name with id, not label; the first match wins, and null is returned if none
     * matches.
     */
    fun getRefForName(name: String): Ref? {
        return refs.find { it.id == name }
    }
}
