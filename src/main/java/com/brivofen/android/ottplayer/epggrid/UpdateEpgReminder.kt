/*
 * Event carrying a programme whose reminder flag has just been set or cleared.
 */
package com.brivofen.android.ottplayer.epggrid

import com.brivofen.android.ottplayer.backend.rest.model.EPG

class UpdateEpgReminder(val epg: EPG)
