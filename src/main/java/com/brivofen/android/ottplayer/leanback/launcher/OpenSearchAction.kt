/*
 * Callable that opens the search screen via the launcher activity.
 */
package com.brivofen.android.ottplayer.leanback.launcher

class OpenSearchAction(private val activity: LauncherActivity) : () -> Unit {
    override fun invoke() {
        activity.startSearchActivity()
    }
}
