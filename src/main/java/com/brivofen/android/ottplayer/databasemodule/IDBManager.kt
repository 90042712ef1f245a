/*
 * Contract that DBManager implements for guide, channel, config and reminder storage. Methods that
 * take a callback deliver their result later; DBManager calls those callbacks from
 * AsyncTask.onPostExecute. The list form of getSortedEpgsAcs and filterChannelsWithoutFutureEpgs
 * return their result directly and run their queries on the calling thread.
 */
package com.brivofen.android.ottplayer.databasemodule

import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel

interface IDBManager {

    /**
     * getNowNextEpg covers every stored channel in one query, where this method runs one query per
     * given id. At the boundary, this one still includes a programme whose stop equals the given
     * time.
     */
    @Deprecated("Use getNowNextEpg() instead.")
    fun getEpgsChannelList(
        channelIds: List<String>,
        currentTime: Long,
        onLoadFinished: (responseMap: Map<String, List<EpgDbModel>>) -> Unit
    )

    fun getSortedEpgsAcs(channelId: String, onLoadFinished: (epgs: List<EpgDbModel>) -> Unit)

    fun filterChannelsWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long
    ): List<String>

    /**
     * DBManager passes 0 to completion when channelIds is empty.
     */
    fun getFirstTimeWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long,
        completion: (time: Long) -> Unit
    )

    fun getSortedEpgsAcs(channelIds: List<String>, currentServerTime: Long): Map<String, List<EpgDbModel>>

    fun getSortedEpgsDesc(channelId: String, currentServerTime: Long, onLoadFinished: (epgs: List<EpgDbModel>) -> Unit)

    fun getChannel(channelId: String, onLoadFinished: (channel: ChannelDbModel) -> Unit)

    fun getNowEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit)
    fun getNowNextEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit)

    /**
     * completion defaults to null, so callers may ignore the outcome.
     */
    fun updateEPGs(epgList: List<EpgDbModel>, completion: ((Boolean) -> Unit)? = null)

    fun updateConfig(config: ConfigDbModel)

    fun getFavoriteAssets(
        favoriteAssetsKeys: List<EpgFavoriteInfoDbModel>,
        currentServerTime: Long,
        onLoadFinishedCallback: (favoritesInfo: List<EpgDbModel>) -> Unit
    )

    fun updateChannel(channelDbModel: ChannelDbModel)

    fun updateChannels(channels: Collection<ChannelDbModel>)

    fun replaceRecommendedEpgs(epgs: List<EpgDbModel>)

    fun insertReminder(model: ReminderModel)
    fun getClosestReminder(
        currentTimeSeconds: Long,
        onLoadFinished: (reminderList: List<ReminderModel>) -> Unit
    )
    fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long)
    fun deleteExpiredReminders(currentTimeInSeconds: Long)
    fun deleteExpiredEpgs(currentTimeSeconds: Long)
    fun getRemindersByChannel(channelId: String, onLoadFinished: (reminderList: List<ReminderModel>) -> Unit)
    fun deleteReminder(channelId: String, epgStartTime: Long)
    /**
     * DBManager matches reminders starting within one minute either side of startTimeSeconds
     * floored to the minute, and passes null when none does.
     */
    fun getReminderAt(
        startTimeSeconds: Long,
        onLoadFinished: (reminders: ReminderModel?) -> Unit
    )
}
