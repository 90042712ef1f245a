/*
 * Passes navigation requests within the settings screen: openView publishes the event paired with
 * the calling fragment, and observers of innerNavigationData receive it.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.Pair

class SettingsNavigationViewModel(appContext: Application) :
    ViewModel() {

    private val _innerNavigationData = MutableLiveData<Pair<SettingsNavigationEvent, Fragment>>()
    val innerNavigationData: LiveData<Pair<SettingsNavigationEvent, Fragment>>
        get() = _innerNavigationData

    fun openView(navigationEvent: SettingsNavigationEvent, caller: Fragment) {
        // The value must be set on the main thread, and LiveData keeps the last pair, so a later
        // observer receives it again.
        _innerNavigationData.value = Pair(navigationEvent, caller)
    }
}
