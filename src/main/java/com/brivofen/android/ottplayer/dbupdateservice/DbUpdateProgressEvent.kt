/*
 * Event carrying an integer progress value and a long duration.
 */
package com.brivofen.android.ottplayer.dbupdateservice

class DbUpdateProgressEvent(val progress: Int, val duration: Long)
