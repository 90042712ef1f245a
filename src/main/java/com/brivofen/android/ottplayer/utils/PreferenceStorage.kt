/*
 * Remembers the last played channel id and programme start in the app preferences and reads them
 * back.
 */
package com.brivofen.android.ottplayer.utils

import android.content.SharedPreferences
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.model.ChannelItem

class PreferenceStorage {
    companion object {
        private val preferences = SharedPreferencesHelper.getAppPrefs()

        fun saveLastPlayedEpg(channel: ChannelItem, start: Long) {
            // Each value is applied in its own asynchronous edit.
            preferences.edit().putString("last_channel_id", channel.id).apply()
            preferences.edit().putLong("last_epg_start", start).apply()
        }
        /**
         * Returns "" and 0 when nothing has been saved yet.
         */
        val lastChannelId: String? get() = preferences.getString("last_channel_id", "")
        val epgStart: Long get() = preferences.getLong("last_epg_start", 0)
    }
}
