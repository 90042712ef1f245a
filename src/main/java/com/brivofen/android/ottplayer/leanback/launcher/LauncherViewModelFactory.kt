/*
 * Creates any requested ViewModel by reflection through a constructor that takes only an
 * Application. A class without one raises an IllegalStateException naming it, so every model built
 * here must declare that constructor.
 */
package com.brivofen.android.ottplayer.leanback.launcher

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class LauncherViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        try {
            return modelClass.getConstructor(Application::class.java).newInstance(application)
        } catch (e: NoSuchMethodException) {
            throw IllegalStateException("You can't instantiate $modelClass with ${javaClass.simpleName} ")
        }

    }
}
