/*
 * Creates ChannelsPlaybackViewModel by reflection from the database manager and launch extras. The
 * constructor is looked up by exact types: IDBManager, String, boxed Long twice, and primitive
 * boolean. Changing that signature therefore fails only at runtime, and other classes fall back to
 * the default no-argument factory.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.databasemodule.IDBManager

class ChannelsPlaybackViewModelFactory(
        private val dbManager: IDBManager,
        private val channelId: String?,
        private val position: Long?,
        private val epgStart: Long?,
        private val isFavoriteChannel: Boolean
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T =
            if (modelClass == ChannelsPlaybackViewModel::class.java)
                modelClass.getConstructor(
                    IDBManager::class.java,
                    String::class.java,
                        Long::class.javaObjectType,
                        Long::class.javaObjectType,
                        Boolean::class.java

                ).newInstance(
                        this.dbManager,
                        this.channelId,
                    this.position,
                    this.epgStart,
                        this.isFavoriteChannel
                )
            else super.create(modelClass)
}
