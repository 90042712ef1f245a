/*
 * Carries the cause of a failed update; LoadingActivity moves on regardless.
 */
package com.brivofen.android.ottplayer.dbupdateservice

class DbUpdateFailedEvent(val throwable: Throwable)
