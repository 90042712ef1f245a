/*
 * Plain holder for one channel row; mapChannelModel fills it, turning null text into empty strings
 * and missing visibility or lock flags into visible and unlocked.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ChannelDbModel(
        val name: String?,
        val id: String?,
        val category: Long?,
        val tumblrUrl: String?,
        val position: Int?,
        val age: Int?,
        val audio: String?,
        val subtitles: String?,
        val resolution: String?,
        val logos: String?,
        val baseUrl: String?,
        val access: Int?,
        val visibility: Boolean,
        val locked: Boolean
)
