/*
 * Category whose name is the given label, so two instances are equal exactly when their labels
 * match.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.Category

data class FavoriteCategory(private val label: String): Category() {

    override val name: String
        get() = label
}
