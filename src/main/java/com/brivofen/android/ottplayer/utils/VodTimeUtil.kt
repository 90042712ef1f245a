package com.brivofen.android.ottplayer.utils

import com.brivofen.android.ottplayer.backend.rest.model.EPGVOD

/**
 * Seconds from which the title can be watched: the earliest validFrom of its entries, as
 * getValidFromTimestamp() gives it (0 when it has none).
 */
val EPGVOD.validFromTimestamp: Long
    get() = getValidFromTimestamp()
