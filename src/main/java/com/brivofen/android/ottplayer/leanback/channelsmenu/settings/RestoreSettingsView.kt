/*
 * Confirmation step with two actions: restore hands the reset to ChannelController, shows a toast
 * and closes the activity, while the other only closes it. Either choice ends the screen through
 * finish.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import androidx.leanback.widget.GuidedAction
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ToastUtil

/**
 * These ids tell the two actions apart in onGuidedActionClicked; any other id, or a null action,
 * does nothing.
 */
private const val ACTION_RESTORE_ID = 1L
private const val ACTION_CANCEL_ID = 2L

/**
 * Asks before every setting goes back to its default: channel order, visibility and locks, PIN,
 * unlock period, clock and the default audio, subtitles and video.
 */
class RestoreSettingsView : SubtitledGuidedStepFragment(R.string.restore_message, R.drawable.selector_settings_restore_default) {

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        actions.add(
            GuidedAction.Builder(activity)
                .id(ACTION_RESTORE_ID)
                .title(getString(R.string.restore_settings))
                .build()
        )
        actions.add(
            GuidedAction.Builder(activity)
                .id(ACTION_CANCEL_ID)
                .title(getString(R.string.no))
                .build()
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
        when (action?.id) {
            ACTION_RESTORE_ID -> {
                ChannelController.restoreAllSettings(activity)
                // The toast needs a context, so it is skipped once the fragment has none; the
                // reset and finish still run.
                context?.let { ToastUtil.showStyledToastMessage(it, getString(R.string.reset_toast_message)) }
                activity?.finish()
            }
            ACTION_CANCEL_ID -> activity?.finish()
        }
    }
}
