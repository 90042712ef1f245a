/*
 * Extends the list preference with two plain mutable fields, a channel selection kind and a
 * channel list.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.brivofen.android.ottplayer.model.ChannelItem

class ChannelSettingPreference @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : ListPreference(context, attributeSet) {
    /**
     * Stays Undefined until the caller assigns a kind.
     */
    var type: ChannelSelectionType = ChannelSelectionType.Undefined
    var data: List<ChannelItem> = emptyList()
}
