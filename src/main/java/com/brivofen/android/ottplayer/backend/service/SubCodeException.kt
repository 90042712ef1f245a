/*
 * Throwable that carries only an integer subcode, with no message or cause.
 */
package com.brivofen.android.ottplayer.backend.service

class SubCodeException(
        val subcode: Int
) : Throwable()
