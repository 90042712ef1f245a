/*
 * Predicate that is true for a programme whose stop is strictly before the moment given at
 * construction.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel

private class EpgEndedBeforeNow(private val now: Long) : (EpgDbModel) -> Boolean {

    override fun invoke(epg: EpgDbModel) = epg.stop < now
}
