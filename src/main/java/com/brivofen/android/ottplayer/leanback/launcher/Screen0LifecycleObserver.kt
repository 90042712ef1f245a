/*
 * Binds the launcher grid fragment to the activity's shared item selection listener while started,
 * and enlarges its row view cache.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.brivofen.android.ottplayer.leanback.launcher.grid.LauncherGridFragment

class Screen0LifecycleObserver(private val fragment: LauncherGridFragment,
                               private val activity: LauncherActivity
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        //keep more row views cached
        fragment.verticalGridView.setItemViewCacheSize(16)
        fragment.onItemViewSelectedListener = activity.onItemViewSelectedListener
    }

    override fun onStop(owner: LifecycleOwner) {
        // Detaching on stop keeps selections from a stopped grid out of the shared listener.
        fragment.onItemViewSelectedListener = null
    }
}
