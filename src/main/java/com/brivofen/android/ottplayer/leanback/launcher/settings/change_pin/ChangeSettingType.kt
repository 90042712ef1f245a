/*
 * Sent as a serializable extra; any value but Password opens the PIN form.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin

/**
 * What ChangePasswordActivity changes; passed in its "change_setting_type" extra.
 */
enum class ChangeSettingType {
    Pin, Password
}
