package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Context
import android.content.Intent

import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.model.ChannelItem

object UpdateDbManager {
	/**
	 * Server time in seconds of the last check or finished EPG update; 0 lets the first check run
	 * at once.
	 */
	var lastUpdate = 0L

	/**
	 * Function that checks if too much time has passed by without receiving any EPGs, and fetches them.
	 *
	 * @param context provide in order to get application's context
	 * @param channelList the last channel list fetched from the server
	 */
	fun checkForEpgUpdate(context: Context?, channelList: ArrayList<ChannelItem>) {
		val now = ServerTimeHelper.getCurrentTimeInSecconds()
		// check at most once per hour (values in seconds)
		if(context != null && now - lastUpdate >= 3600L) {
			val channelIds = channelList.mapNotNull { it.id }
			// The stamp is written only in the callback, so a check still waiting here does not
			// stop another from starting.
			DBManager.getInstance(context.applicationContext).getFirstTimeWithoutFutureEpgs(channelIds, now) { cb ->
				lastUpdate = now
				// EPGs run out within six hours
				if(cb - now < 21600L) {
					// Started with the caller's context rather than the application context.
					Intent(context, UpdateEPGDbService::class.java).also { context.startService(it) }
				}
			}
		}
	}

	fun updateRecommended(context: Context) {
		UpdateRecommendedDBService.start(context)
	}
}
