/*
 * The fallback value DefaultSettings assigns to any track choice that is not given.
 */
package com.brivofen.android.ottplayer.backend.rest.model

const val DEFAULT: String = "und"
