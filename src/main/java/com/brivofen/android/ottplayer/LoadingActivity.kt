/*
 * Waits for the outcome events of the EPG update on EventBus and treats success and failure alike:
 * either one launches the stored intent and closes the screen. It is subscribed only between
 * onStart and onStop.
 */
package com.brivofen.android.ottplayer

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Shown while the local EPG data is updating. When the update finishes (or fails) it starts the
 * intent it was given in LOADING_ACTIVITY_ORIGINAL_INTENT and closes.
 */
class LoadingActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
    }

    override fun onStart() {
        super.onStart()
        // Registering delivers any sticky finish or failure event at once, so an update that ended
        // before the screen started still moves it on.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDbUpdateFinished(event: DbUpdateFinishedEvent) {
        startOriginalIntent()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {
        startOriginalIntent()
    }

    private fun startOriginalIntent() {
        // Both events can arrive, and so can a redelivery after a restart. Once the screen is
        // finishing, later calls do nothing, so the intent starts at most once.
        if (isFinishing) return
        val originalIntent = intent.getParcelableExtra<Intent>(EXTRA_ORIGINAL_INTENT)
        // Without the extra, the screen only closes.
        if (originalIntent != null) {
            startActivity(originalIntent)
        }
        finish()
    }

    companion object {
        const val EXTRA_ORIGINAL_INTENT = "com.brivofen.android.ottplayer.intent.extra.LOADING_ACTIVITY_ORIGINAL_INTENT"
    }
}
