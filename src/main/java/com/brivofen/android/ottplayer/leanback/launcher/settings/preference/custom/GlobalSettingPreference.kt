/*
 * Extends the list preference with a mutable list of global setting entries, empty until the
 * caller assigns one.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

class GlobalSettingPreference  @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : ListPreference(context, attributeSet) {
    var data : List<GlobalSettingsModel> = emptyList()
}
