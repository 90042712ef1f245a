/*
 * Hosts the settings screen. During construction it may override the display density. In onCreate
 * it inflates the settings layout and gets the settings and navigation view models from the
 * launcher factory, both scoped to this activity.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.leanback.launcher.LauncherViewModelFactory

private const val SETTINGS_LAYOUT = R.layout.activity_settings_screen

class SettingsActivity : AppCompatActivity() {

    init {
        // Force a 320 dpi density on 1920x1080 displays that report a different one
        val wm = BaseApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getRealMetrics(metrics)
        if ((metrics.widthPixels == 1920) && (metrics.heightPixels == 1080) && (metrics.densityDpi != 320)) {
            val config = Configuration()
            config.setToDefaults()
            val newDpiConfig = Configuration()
            newDpiConfig.densityDpi = 320
            // Only densityDpi is defined in the delta, so the override changes density alone; a
            // 1920x1080 display reporting 240 dpi is laid out at 320.
            config.updateFrom(newDpiConfig)
            // Applied from the constructor so the override is in place before any resources are
            // loaded.
            this.applyOverrideConfiguration(config)
        }
    }

    private lateinit var viewModel: SettingsViewModel
    private lateinit var navigationViewModel: SettingsNavigationViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SETTINGS_LAYOUT)

        val application = this.application
        val viewModelFactory = LauncherViewModelFactory(application)

        viewModel = ViewModelProvider(this, viewModelFactory).get(SettingsViewModel::class.java)
        navigationViewModel =
            ViewModelProvider(this, viewModelFactory).get(SettingsNavigationViewModel::class.java)
    }
}
