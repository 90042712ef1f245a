/*
 * Puts one change form into the global settings container: ChangeUserPasswordView for Password,
 * otherwise CustomChangePinView with the soft keyboard kept hidden.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin

import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ChangeUserPasswordView
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.CustomChangePinView

/**
 * Shows the PIN form (old PIN, new PIN twice, checked against users/me/channelSettings) or the
 * account password form (users/me/changepassword), as the "change_setting_type" extra says.
 */
class ChangePasswordActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_global_settings)

        // as? turns a missing extra, or one of another type, into null, which falls to the PIN
        // form.
        val changeView = when (intent.getSerializableExtra("change_setting_type") as? ChangeSettingType) {
            ChangeSettingType.Password -> ChangeUserPasswordView(this)
            else -> {
                // Keeps the keyboard hidden when the PIN form first appears.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                CustomChangePinView(this)
            }
        }
        // The form is built in code and added as a child of the container from
        // activity_global_settings.
        findViewById<FrameLayout>(R.id.global_settings_container).addView(changeView)
    }
}
