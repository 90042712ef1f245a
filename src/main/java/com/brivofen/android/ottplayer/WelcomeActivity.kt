/*
 * Shows a welcome screen with a focused login button that opens LoginActivity, and exits the app
 * when Back is dispatched.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button

import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import com.brivofen.android.ottplayer.utils.ExitAppUtil

class WelcomeActivity : LeanbackActivity() {

    private var loginButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_welcome)

        loginButton = findViewById(R.id.welcome_login_button)
        // Focus starts on the button, so a remote can press it at once.
        loginButton?.requestFocus()

        loginButton?.setOnClickListener {
            val loginActivityIntent = Intent(this, LoginActivity::class.java)

            // CLEAR_TOP clears activities above an existing LoginActivity in the task.
            loginActivityIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

            startActivity(loginActivityIntent)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event == null) {
            return super.dispatchKeyEvent(event)
        }

        // The key action is not checked, so both the down and up events of Back call exitApp, and
        // the event still reaches super.
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                ExitAppUtil.exitApp(this)
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
