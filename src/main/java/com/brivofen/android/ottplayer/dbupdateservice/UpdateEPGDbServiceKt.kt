/*
 * Preference key for the saved EPG change stamp and the event-posting extra.
 */
package com.brivofen.android.ottplayer.dbupdateservice

const val LAST_EPG_UPDATE_KEY = "last_epg_update_key"
const val POST_EVENTS = "PostEvents"

private const val TAG = "UpdateEPGDbService"
