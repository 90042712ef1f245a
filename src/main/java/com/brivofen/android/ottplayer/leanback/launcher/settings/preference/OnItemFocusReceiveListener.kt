/*
 * Callback told which reorder row's holder just gained focus.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference

interface OnItemFocusReceiveListener {
    fun onFocusReceive(holder: ReorderChannelViewHolder)
}
