/*
 * Base for background database updates: each handled intent lowers the worker thread's priority,
 * initialises the API from the stored base URL, runs the subclass update, then reschedules.
 */
package com.brivofen.android.ottplayer.dbupdateservice

import android.app.IntentService
import android.content.Intent
import android.os.Process
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper

abstract class BaseUpdateDbService(tag: String) : IntentService(tag) {
    protected abstract fun updateDb(intent: Intent?)
    protected open fun rescheduleUpdate(){}

    override fun onHandleIntent(intent: Intent?) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

        val baseUrl = SharedPreferencesHelper.getAppPrefs().getString("base_url", null)
        // With no stored base URL the update is skipped, yet rescheduleUpdate below still runs.
        if(!baseUrl.isNullOrEmpty()) {
            MHApi.init(baseUrl)
            updateDb(intent)
        }

        rescheduleUpdate()
    }
}
