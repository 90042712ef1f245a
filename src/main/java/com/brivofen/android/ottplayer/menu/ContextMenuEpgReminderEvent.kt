/*
 * Carries an EPG and its reminder flag after a context-menu toggle.
 */
package com.brivofen.android.ottplayer.menu

import com.brivofen.android.ottplayer.backend.rest.model.EPG

data class ContextMenuEpgReminderEvent(val epg: EPG, val newValueForReminder: Boolean)
