/*
 * Declares a multi-action with the favorite-control id, and it sets no drawables, icon or labels
 * of its own.
 */
package com.brivofen.android.ottplayer.leanback.launcher.playback.actions

import androidx.leanback.widget.PlaybackControlsRow

import com.brivofen.android.ottplayer.R

class FavoriteAction : PlaybackControlsRow.MultiAction(R.id.playback_control_favorite_action)
{

}
