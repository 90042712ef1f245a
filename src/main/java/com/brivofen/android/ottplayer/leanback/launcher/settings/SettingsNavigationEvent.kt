/*
 * Lists the inner views that a settings navigation request can name.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

enum class SettingsNavigationEvent {
    TimeLock, PinChange, ReorderFavorites
}
