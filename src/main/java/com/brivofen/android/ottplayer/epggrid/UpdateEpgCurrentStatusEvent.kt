/*
 * Event without data that the grid fragment posts on every minute tick.
 */
package com.brivofen.android.ottplayer.epggrid

class UpdateEpgCurrentStatusEvent
