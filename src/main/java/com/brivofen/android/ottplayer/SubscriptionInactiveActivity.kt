/*
 * Shows the inactive-subscription screen with the stored username, a grayscale background, and two
 * buttons that restart LoginActivity as the sole activity of a new task. Unlike the session-limit
 * screen, try again attaches no extra at all, and only switch account adds LOGIN_SWITCH_ACCOUNT.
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

open class SubscriptionInactiveActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscription_inactive)

        // The lookup result is used only when it is non-null, so a missing username leaves the
        // layout's text in place.
        SecuredSharedPrefsHelper.getSecureString("loginUsername",
            null,
            this,
            SharedPreferencesHelper.getAppPrefs()
        )?.let {
            val username = findViewById<MontserratTextView>(R.id.account)
            username.text = it
        }

        // Grayscale filter for the screen background
        val changeColorMatrix by lazy {
            ColorMatrix().apply { setSaturation(0.0f) }
        }

        val subscriptionInactiveLayout = findViewById<ConstraintLayout>(R.id.activity_subscription_inactive)
        // A saturation of 0 turns the background gray, and mutate() keeps that filter from
        // reaching other users of the shared drawable state.
        subscriptionInactiveLayout?.background?.mutate()?.colorFilter =
            ColorMatrixColorFilter(changeColorMatrix)

        findViewById<Button>(R.id.try_again).setOnClickListener {
            startLoginActivity()
        }

        findViewById<Button>(R.id.switch_account).setOnClickListener {
            startLoginActivity(true)
        }
    }

    private fun startLoginActivity(switchAccount: Boolean = false) {
        val loginActivity = Intent(this, LoginActivity::class.java).apply {
            if (switchAccount) {
                putExtra("com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT", switchAccount)
            }
        }

        // CLEAR_TASK with NEW_TASK empties the current task, so Back from the login screen cannot
        // return here.
        loginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)

        startActivity(loginActivity)
    }
}
