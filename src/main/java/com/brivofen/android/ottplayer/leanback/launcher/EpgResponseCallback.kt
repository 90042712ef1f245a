package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew
import com.brivofen.android.ottplayer.backend.service.ARestService
import retrofit2.Call

class EpgResponseCallback(private val callback: ARestService.WrapperCallback<EPG>) :
    ARestService.WrapperCallback<EPGResponseNew> {
    /**
     * Only the first EPG entry is passed on; an empty or null response gives null.
     */
    override fun success(result: EPGResponseNew?) = callback.success(result?.epgs?.firstOrNull())

    //The EPGResponseNew call is not passed on as an EPG call, so null is given instead
    override fun failure(call: Call<EPGResponseNew>?, throwable: Throwable?) =
        callback.failure(null, throwable)
}
