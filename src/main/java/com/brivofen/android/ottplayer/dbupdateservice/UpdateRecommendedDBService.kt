/*
 * Refreshes the stored list of recommended EPG entries from the most-watched-shows request on a
 * background worker, then arranges the next run about five hours later. start enqueues immediate
 * work, while schedule computes a future time and uses JobScheduler on Android O and above or an
 * exact AlarmManager alarm below it. onHandleWork reads the saved base URL, initialises MHApi and
 * blocks on a MostWatchedShowsCallback until success or failure releases it. onDestroy calls
 * schedule, so each finished run sets up the next one.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.JobIntentService
import com.brivofen.android.ottplayer.analytics.AnalyticsManager
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import java.util.Calendar
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import retrofit2.Call

class UpdateRecommendedDBService : JobIntentService() {
    companion object {
        /**
         * The same id is used for immediate work, the delayed job and cancellation, so cancelling
         * it drops any pending delayed job of this service.
         */
        private const val JOB_ID: Int = 0

        /**
         * Convenience method for enqueuing work in to this service.
         */
        @JvmStatic
        fun start(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clears a delayed job already queued by schedule before the immediate run is
                // enqueued.
                cancelPendingJob(context)
            }

            JobIntentService.enqueueWork(
                context,
                UpdateRecommendedDBService::class.java, JOB_ID,
                Intent()
            )
        }

        @JvmStatic
        fun schedule(context: Context) {
            val calendar = Calendar.getInstance()
            val currentMillis = calendar.timeInMillis

            // Example: at 14:23:10 adding five hours gives 19:23:10, then the minute becomes a
            // random value from 0 to 59, so the delay falls between about 4h37m and 5h37m; seconds
            // are kept.
            calendar.add(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, Random().nextInt(60))
            val scheduledTimeInMillis = calendar.timeInMillis

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // is Android O or higher
                cancelPendingJob(context)
                // JobScheduler needs a relative delay in milliseconds, while the pre-O alarm takes
                // the absolute wall-clock time.
                scheduleApi26(context, scheduledTimeInMillis - currentMillis)
            } else {
                scheduleApi19(context, scheduledTimeInMillis)
            }
        }

        @RequiresApi(Build.VERSION_CODES.O)
        private fun scheduleApi26(context: Context, delay: Long) {
            val serviceName = ComponentName(context, UpdateRecommendedDBService::class.java)
            // Minimum latency and override deadline are both the delay, so the job becomes due at
            // that moment without waiting for other conditions.
            val jobInfo = JobInfo.Builder(JOB_ID, serviceName)
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val jobWorkItem = JobWorkItem(Intent())
            // The empty work item reaches onHandleWork through JobIntentService's work queue.
            jobScheduler.enqueue(jobInfo.build(), jobWorkItem)
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private fun scheduleApi19(context: Context, scheduledTime: Long) {
            val intent = Intent(context, UpdateRecommendedDBService::class.java)
            // Request code 0 with the same intent gives the same PendingIntent on every call, so a
            // new alarm replaces the previous one instead of adding another.
            val pendingIntent = PendingIntent.getService(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC uses wall-clock time and does not wake the device, so a sleeping device runs the
            // work when it next wakes.
            alarmManager.setExact(AlarmManager.RTC, scheduledTime, pendingIntent)
        }


        @RequiresApi(Build.VERSION_CODES.O)
        private fun cancelPendingJob(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancel(JOB_ID) //cancel job by id
        }
    }

    /**
     * Runs on JobIntentService's worker thread, so blocking here does not block the main thread.
     */
    override fun onHandleWork(intent: Intent) {
        val baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", null)
        // With no saved base URL nothing is fetched, but onDestroy still schedules the next
        // attempt.
        if (!baseUrl.isNullOrEmpty()) {
            MHApi.init(baseUrl)
            updateDb()
        }
    }

    private fun updateDb() {
        AnalyticsManager.trackDebugEvent("getMostWatchedShows")
        val callback = MostWatchedShowsCallback()
        MHApi.getInstance().getMostWatchedShows(callback, false)
        // Blocks the worker thread until the request has finished
        callback.await()
    }

    /**
     * A lock, a condition and a done flag let the request callback, which may run on another
     * thread, release the worker thread waiting in await.
     */
    class MostWatchedShowsCallback : ARestService.WrapperCallback<EPGResponseNew> {
        private val lock = ReentrantLock()
        private val condition = lock.newCondition()
        private var done = false

        override fun success(epgResp: EPGResponseNew?) {
            // A null response or null list skips the database write and the timestamp update, but
            // still falls through to release the waiter.
            if (epgResp != null) {
                val epgs = epgResp.epgs
                if (epgs != null) {
                    val props = HashMap<String, String>()
                    props["count"] = epgs.size.toString()
                    AnalyticsManager.trackDebugEvent("update_db_load_day_epg_success", props)

                    val appContext = BaseApplication.getAppContext()
                    val dbManager: IDBManager = DBManager.getInstance(appContext)
                    dbManager.replaceRecommendedEpgs(mapEpgModel(epgs))
                    // The timestamp is written only after the mapped list has been passed to the
                    // database manager.
                    SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(appContext).edit()
                            .putLong("last_recommended_update_timestamp", System.currentTimeMillis())
                            .apply()
                }
            }
            // done is set and signalled under the lock, so await cannot miss it between its check
            // and its wait.
            lock.withLock {
                done = true
                condition.signal()
            }
        }

        override fun failure(call: Call<EPGResponseNew>, t: Throwable?) {
            val props = HashMap<String, String>()
            if (t != null) {
                // A null message is recorded as an empty string; the stack trace frames are joined
                // with newlines.
                props["error_message"] = t.message ?: ""
                props["error_stacktrace"] = t.stackTrace.joinToString("\n")
            }
            AnalyticsManager.trackDebugEvent("update_db_load_day_epg_fail", props)

            lock.withLock {
                done = true
                condition.signal()
            }
        }

        /**
         * The done flag records a result that arrived before this await started.
         */
        fun await() {
            // The loop checks done again after each wake-up, so a spurious wake-up does not end
            // the wait early.
            lock.withLock { while (!done) condition.await() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each time the service is destroyed, the next run is booked, including runs that fetched
        // nothing.
        schedule(this)
    }
}
