/*
 * Lets the current page consume a back press; true means it was handled.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.mainmenu

interface BackStackFragment {
    fun onBack():Boolean
}
