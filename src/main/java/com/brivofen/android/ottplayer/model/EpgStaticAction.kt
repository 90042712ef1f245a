/*
 * Fixed EPG actions, of which Favorites is the only one.
 */
package com.brivofen.android.ottplayer.model

enum class EpgStaticAction {
    Favorites
}
