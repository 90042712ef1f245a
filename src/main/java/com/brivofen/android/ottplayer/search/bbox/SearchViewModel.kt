/*
 * Toggles an EPG item's favourite state and shows a toast whose text depends on the toggle's
 * boolean result.
 */
package com.brivofen.android.ottplayer.search.bbox

import android.app.Application
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.model.updateFavoriteState
import com.brivofen.android.ottplayer.utils.ToastUtil

internal class SearchViewModel(private val appContext: Application) : ViewModel() {
    fun updateEpgFavoriteState(epg:EPG){
        // A true result picks favorite_assets_add_message; false picks
        // favorites_assets_remove_msg.
        val messageResId: Int = if (epg.updateFavoriteState()) {
            R.string.favorite_assets_add_message
        } else {
            R.string.favorites_assets_remove_msg
        }
        val message = appContext.getString(messageResId)
        ToastUtil.showStyledToastMessage(appContext, message)
    }
}
