/*
 * Plays the program returned by the banner request: on success it starts that channel at the
 * program's start time, and on failure it shows a short error toast.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.widget.Toast

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.service.ARestService

import retrofit2.Call

class PlayEpgFromBannerCallback(private val activity: LauncherActivity) : ARestService.WrapperCallback<EPG> {
    override fun success(response: EPG?) {
        // A missing response or channel id ends quietly.
        val channelId = response?.chan_id ?: return
        val epgStartTime = response.start!!
        activity.playEpg(channelId, epgStartTime)
    }

    override fun failure(call: Call<EPG>?, t: Throwable) {
        Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show()
    }
}
