package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ToastUtil

private const val ACTION_RESTORE_ID = 1L
private const val ACTION_CANCEL_ID = 2L

/**
 * Asks before every setting goes back to its default: channel order, visibility and locks, PIN,
 * unlock period, clock and the default audio, subtitles and video.
 */
class RestoreSettingsView : GuidedStepSupportFragment() {

    override fun onCreateGuidanceStylist(): GuidanceStylist {
        return object : GuidanceStylist() {
            override fun onProvideLayoutId(): Int {
                return R.layout.activity_subtitle
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        view.findViewById<TextView>(R.id.subtitle_title)?.text = getString(R.string.restore_message)
        view.findViewById<ImageView>(R.id.subtitle_image)
            ?.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.selector_settings_restore_default))
        return view
    }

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
                context?.let { ToastUtil.showStyledToastMessage(it, getString(R.string.reset_toast_message)) }
                activity?.finish()
            }
            ACTION_CANCEL_ID -> activity?.finish()
        }
    }

    override fun onProvideTheme(): Int {
        return R.style.Theme_Leanback_GuidedStep_Unlock
    }
}
