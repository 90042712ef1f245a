package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

/**
 * Keys identifying the extra actions of an [AdditionalListActionModel].
 */
enum class ListAction {
    /**
     * Each constant keys one extra action.
     */
    UnlockPeriod,
    ChangePin,
    ReOrderFavorites,
}
