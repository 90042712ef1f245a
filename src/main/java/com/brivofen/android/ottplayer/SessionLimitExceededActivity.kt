/*
 * Shows the session-limit screen: it fills in the stored login username, grays out the screen
 * background, and offers two buttons that both restart LoginActivity as the only activity of a new
 * task. The two buttons differ only in the extra they attach to that launch.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout

import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.views.MontserratTextView

class SessionLimitExceededActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_session_limit_exceeded)

        val username = SecuredSharedPrefsHelper.getSecureString(
            "loginUsername",
            null,
            this,
            SharedPreferencesHelper.getAppPrefs()
        )

        // When no username is stored, the account view keeps whatever text the layout gives it.
        if (username != null) {
            val usernameTv = findViewById<MontserratTextView>(R.id.account)
            usernameTv.text = username
        }

        // Grayscale filter for the screen background
        val changeColorMatrix by lazy {
            ColorMatrix().apply { setSaturation(0.0f) }
        }

        val sessionLimitinvalidLayout = findViewById<ConstraintLayout>(
            R.id.activity_session_limit_exceeded
        )
        // mutate() keeps the filter off other holders of the same drawable state; if the layout or
        // its background is missing, the right side is never evaluated, so the lazy matrix is
        // never built.
        sessionLimitinvalidLayout?.background?.mutate()?.colorFilter =
            ColorMatrixColorFilter(changeColorMatrix)

        val tryAgainButton = findViewById<Button>(R.id.try_again)
        tryAgainButton.setOnClickListener {
            startLoginActivity()
        }

        val switchAccountButton = findViewById<Button>(R.id.switch_account)
        switchAccountButton.setOnClickListener {
            startLoginActivity(switchAccount = true)
        }
    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val loginActivity = Intent(this, LoginActivity::class.java)
        // Try again sends LOGIN_REUSE_TOKEN as false, and switch account sends
        // LOGIN_SWITCH_ACCOUNT as true, so one launch never carries both extras.
        if (switchAccount) {
            loginActivity.putExtra(
                "com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT",
                switchAccount
            )
        } else {
            loginActivity.putExtra(
                "com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN",
                false
            )
        }

        loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        startActivity(loginActivity)
    }

}
