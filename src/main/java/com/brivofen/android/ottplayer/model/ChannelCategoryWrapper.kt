/*
 * The no-argument constructor leaves empty defaults; the other copies name and position from the
 * category and stores the map key as categoryId.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategory

/** A channel category together with the key that the categories map holds it under. */
class ChannelCategoryWrapper() {
    var categoryId: String = ""
    var name: String = ""
    var position: Int = 0

    constructor(category: ChannelCategory, key: String) : this() {
        categoryId = key
        name = category.name
        position = category.position
    }
}
