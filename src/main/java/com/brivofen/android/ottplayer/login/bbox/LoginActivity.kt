/*
 * Login screen variant that sets one font on its input fields, button and loading text, drops any
 * EventBus registration once the parent's onResume has run, and replaces the database update check
 * with a jump to the launcher in a fresh task.
 */
package com.brivofen.android.ottplayer.login.bbox

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.textfield.TextInputLayout
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity

import org.greenrobot.eventbus.EventBus

class LoginActivity : com.brivofen.android.ottplayer.LoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared only after super.onCreate, so any value the parent assigned there is dropped.
        accountTextView = null

        val usernameTextInputLayout = findViewById<TextInputLayout>(R.id.username_container)
        // Some ids come from this package's R and others from com.bulsat.android.bbox.R; each one
        // must exist in the inflated layout or the typeface assignments below fail.
        val usernameEditText = findViewById<EditText>(com.bulsat.android.bbox.R.id.login_view_username)
        val passwordTextInputLayout = findViewById<TextInputLayout>(R.id.password_container)
        val passwordEditText = findViewById<EditText>(com.bulsat.android.bbox.R.id.login_view_password)
        val loginButton = findViewById<Button>(com.bulsat.android.bbox.R.id.login_view_login_button)
        val loadingText = findViewById<TextView>(com.bulsat.android.bbox.R.id.loadingTextView)

        val typeFace = ResourcesCompat.getFont(this, R.font.gilroy_regular)

        usernameTextInputLayout.typeface = typeFace
        usernameEditText.typeface = typeFace
        passwordTextInputLayout.typeface = typeFace
        passwordEditText.typeface = typeFace
        loginButton.typeface = typeFace
        loadingText.typeface = typeFace
    }

    override fun onResume() {
        super.onResume()

        // Runs after super.onResume, so a registration made by the parent there does not stay
        // active; the check limits unregister to a registered subscriber.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Opens LauncherActivity with new-task and clear-top flags, then finishAndRemoveTask removes
     * the login task so it is not left behind in the recents list.
     */
    override fun checkForDbUpdates() {
        startActivity(
            Intent(this, LauncherActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )

        finishAndRemoveTask()
    }
}
