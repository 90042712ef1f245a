/*
 * Extension helpers that check and change an EPG entry's favorite status through the shared
 * EPGController instance.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.controller.EPGController

/**
 * Matches on channel id, start and stop only; timestamp plays no part.
 */
fun EPG.isFavorite(): Boolean =
    EPGController.getInstance().epgPreffs.any { it.channelId == chan_id && it.start == start && it.stop == stop }

fun EPG.updateFavoriteState(): Boolean =
    EPGController.getInstance().updateEpgFavoriteState(this)
