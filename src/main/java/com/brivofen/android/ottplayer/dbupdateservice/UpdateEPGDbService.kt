/*
 * Refreshes the stored EPGs as a service run. It clears expired entries, then loads the channel
 * list and takes the largest change stamp. If nothing changed since the saved stamp, it skips the
 * download. Otherwise it fetches the EPG changes since the saved stamp, retrying through Failsafe,
 * writes them to the database and saves the new stamp. Every path ends in postFinish or
 * postFailure, which post events when the intent asked for them and then stop the service.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.content.Intent

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.ExecutionContext
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.RetryPolicy

import org.greenrobot.eventbus.EventBus

import retrofit2.Call

// One scheduler shared by every run, so retries do not leave a new thread behind each time.
private val epgRetryScheduler = Executors.newScheduledThreadPool(1)

class UpdateEPGDbService : BaseUpdateDbService("UpdateEPGDbService") {
	// Read from the POST_EVENTS extra at the start of each updateDb call; it gates every EventBus
	// post.
	private var mPostEvents = false

	override fun updateDb(intent: Intent?) {
		mPostEvents = intent?.extras?.getBoolean(POST_EVENTS, false) ?: false

		val db = DBManager.getInstance(applicationContext)

		db.deleteExpiredEpgs(ServerTimeHelper.getCurrentTimeInSecconds())

		// A stored 0 means no stamp has been saved yet, so the skip check below can never fire.
		val lastUpdate = SharedPreferencesHelper.getAppPrefs().getLong(LAST_EPG_UPDATE_KEY, 0L)
		deliverProgress(10, 200)
		getChannels {
			val channelSet = it.values.toSet()
			// Starts from the saved stamp, so it is never lower: saved 100 with channel stamps 90
			// and 120 gives 120.
			val newLastUpdate = channelSet.findBiggestChanget(lastUpdate)
			// Skips only when channels arrived, a stamp exists and no channel moved past it; a
			// failed channel call gives an empty set and still downloads.
			if (channelSet.isNotEmpty() && lastUpdate != 0L && lastUpdate == newLastUpdate) {
				postFinish()
				return@getChannels
			}

			deliverProgress(45, 7000)
			Failsafe.with<EPGResponseNew>(retryPolicy).with(epgRetryScheduler)
				.onSuccess { epgrn: EPGResponseNew?, context: ExecutionContext ->
					if (epgrn == null) {
						// A null body counts as an error; the channel ids decide whether stored
						// EPGs still suffice.
						onError(it.keys)
						return@onSuccess
					}
					if(epgrn.epgs.isEmpty()) {
						postFinish()
						return@onSuccess
					}

					deliverProgress(45, context.elapsedTime.toMillis())
					DBManager.getInstance(applicationContext).updateEPGs(mapEpgModel(epgrn.epgs)) { success ->
						if (success) {
							// The stamp is saved only after a successful write, so a failed write
							// fetches the same changes again next time.
							SharedPreferencesHelper.getAppPrefs().edit().putLong(LAST_EPG_UPDATE_KEY, newLastUpdate).apply()
							postFinish()
						} else
							onError(it.keys)
					}
				}
				.onFailure { e: Throwable -> onError(it.keys, e) }
				.getAsync { execution ->
					MHApi.getInstance().getEpgChanges(lastUpdate, false, object : FailsafeWrapperCallback<EPGResponseNew>(execution) {
						override fun success(model: EPGResponseNew?) {
							complete(model)
						}

						// Bad requests end the run without retrying; other errors go back to
						// Failsafe, which calls onFailure once the policy gives up.
						override fun failure(call: Call<EPGResponseNew>?, t: Throwable?) {
							if(t is BadRequestException)
								postFailure(t)
							else
								retry(t)
						}
					})
				}
		}
	}

	private fun Collection<Channel>.findBiggestChanget(lastUpdate: Long): Long {
		var biggest = lastUpdate
		forEach {
			if(it.changets > biggest) biggest = it.changets
		}
		return biggest
	}

	private fun getChannels(onLoaded: ((Map<String, Channel>) -> Unit)) {
		MHApi.getInstance().getAvailableChannels(object : ARestService.WrapperCallback<ChannelsResponse> {
			// Any failure still calls onLoaded, with an empty map, so updateDb always continues.
			override fun success(model: ChannelsResponse?) = onLoaded(model?.data.orEmpty())
			override fun failure(call: Call<ChannelsResponse>?, t: Throwable?) = onLoaded(mapOf())
		}, false)
	}

	// An error is reported only if stored EPGs run out within six hours. For example, with now at
	// 1000 and the first gap at 30000, 29000 exceeds 21600, so the run finishes quietly.
	private fun onError(channelIds: Set<String>, throwable: Throwable? = null) {
		val now = ServerTimeHelper.getCurrentTimeInSecconds()
		DBManager.getInstance(applicationContext).getFirstTimeWithoutFutureEpgs(channelIds.toList(), now) {
			// still enough EPGs for the next six hours (in seconds)
			if(channelIds.isEmpty() || it - now <= 21600L)
				postFailure(throwable)
			else
				postFinish()
		}
	}

	// Retries only IOExceptions, with delays growing from 1 s up to 32 s, within 60 s in all.
	private val retryPolicy = RetryPolicy()
		.retryOn(IOException::class.java)
		.withBackoff(1, 32, TimeUnit.SECONDS)
		.withMaxDuration(60, TimeUnit.SECONDS)


	private fun deliverProgress(progressPercentage: Int, elapsedTime: Long) {
		if (mPostEvents)
			EventBus.getDefault().post(DbUpdateProgressEvent(progressPercentage, elapsedTime))
	}

	internal fun postFinish() {
		if(mPostEvents)
			EventBus.getDefault().postSticky(DbUpdateFinishedEvent())

		// Restarts UpdateDbManager's hourly throttle.
		UpdateDbManager.lastUpdate = ServerTimeHelper.getCurrentTimeInSecconds()
		stopSelf()
	}

	internal fun postFailure(throwable: Throwable?) {
		// Without a cause, a generic load-failure message is reported instead.
		val t = throwable ?: Exception(getString(R.string.epg_load_fail))

		if(mPostEvents)
			EventBus.getDefault().postSticky(DbUpdateFailedEvent(t))
		AnalyticsManager.trackHandledException(Exception(t))

		stopSelf()
	}
}
