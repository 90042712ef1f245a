/*
 * Adapts the shared subscription-inactive screen for when the app may be the device's home
 * launcher. When isDefaultLauncher() holds, the switch-account button is hidden and the retry
 * button becomes an exit that finishes every activity in the task affinity. Otherwise, back
 * navigation returns to LauncherActivity and removes this task.
 */
package com.brivofen.android.ottplayer.bbox

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity
import com.brivofen.android.ottplayer.utils.isDefaultLauncher

class SubscriptionInactiveActivity : com.brivofen.android.ottplayer.SubscriptionInactiveActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (application.isDefaultLauncher()) {
            findViewById<Button>(R.id.switch_account).visibility = View.GONE
            findViewById<Button>(R.id.try_again).setText(getText(R.string.subscription_inactive_exit))
            findViewById<Button>(R.id.try_again).setOnClickListener {
                finishAffinity()
            }
        }
    }

    override fun onBackPressed() {
        if (application.isDefaultLauncher()) {
            finishAffinity()
        } else {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing LauncherActivity instead of
            // stacking a new one on top.
            startActivity(
                Intent(
                    this,
                    LauncherActivity::class.java
                ).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
            finishAndRemoveTask()
        }
    }
}
