/*
 * Returns true, meaning a change, unless the previous channel is non-null and isEqualTo the
 * current one, so a null previous always counts as changed.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.isEqualTo

private object ChannelChangeCheck : (ChannelItem?, ChannelItem?) -> Boolean {
    override fun invoke(previous: ChannelItem?, current: ChannelItem?) =
        previous?.isEqualTo(current) != true
}
