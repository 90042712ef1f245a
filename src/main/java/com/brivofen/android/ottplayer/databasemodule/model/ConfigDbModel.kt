/*
 * Plain holder for configuration values, where every field may be null.
 */
package com.brivofen.android.ottplayer.databasemodule.model

class ConfigDbModel(
        val baseUrl: String?,
        val currentTimeMillis: Long?,
        val loginDomain: String?,
        val hockeyAppId: String?
)
