/*
 * Mirrors the view model's authentication LiveData as a plain Boolean, so null reads as false.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import androidx.lifecycle.MediatorLiveData

/**
 * True once the launcher is authenticated against the backend, when the EPG changes may be
 * downloaded; false while it is not.
 */
class CanGetEpgChanges(viewModel: LauncherViewModel) : MediatorLiveData<Boolean>() {
    init {
        addSource(viewModel.isAuthenticated()) { isAuthenticated ->
            val canGet = isAuthenticated == true
            // Set only on change, so observers skip repeats; the first value always lands, as the
            // value starts null.
            if (value != canGet) {
                value = canGet
            }
        }
    }
}
