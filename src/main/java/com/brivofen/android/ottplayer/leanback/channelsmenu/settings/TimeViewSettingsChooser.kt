/*
 * Clock setting step with two actions in one check set, so checking one unchecks the other; which
 * one starts checked comes from the controller's current setting. A click turns the action id into
 * a boolean, stores it in the controller, posts a HandleClockEvent on the default EventBus and
 * saves the settings on the server.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle
import androidx.leanback.widget.GuidedAction
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import org.greenrobot.eventbus.EventBus

private const val ACTION_CLOCK_ALWAYS_ID = 1L
private const val ACTION_CLOCK_MENU_ID = 2L
/**
 * Shared by both actions; leanback treats actions with the same check-set id as a radio group.
 */
private const val CLOCK_GROUP_ID = 3

/**
 * Settings screen for where the clock shows: always, or only while a menu is open.
 */
class TimeViewSettingsChooser : SubtitledGuidedStepFragment(R.string.clock, R.drawable.selector_settings_clock) {

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val isClockAlwaysOn = ChannelController.getIsClockAlwaysOn()
        actions.add(
            GuidedAction.Builder(activity)
                .id(ACTION_CLOCK_ALWAYS_ID)
                .title(getString(R.string.settings_clock_always))
                .checkSetId(CLOCK_GROUP_ID)
                .checked(isClockAlwaysOn)
                .build()
        )
        actions.add(
            GuidedAction.Builder(activity)
                .id(ACTION_CLOCK_MENU_ID)
                .title(getString(R.string.settings_clock_in_menu))
                .checkSetId(CLOCK_GROUP_ID)
                .checked(!isClockAlwaysOn)
                .build()
        )
    }

    /**
     * Same steps as the newer settings screen: the controller keeps the choice, the clock is told
     * at once, and the device settings are saved on the server.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
        // Any other id, or a null action, returns here, so nothing is stored, posted or saved.
        val isClockAlwaysOn = when (action?.id) {
            ACTION_CLOCK_ALWAYS_ID -> true
            ACTION_CLOCK_MENU_ID -> false
            else -> return
        }
        ChannelController.setIsClockAlwaysOn(isClockAlwaysOn)
        // The event carries 3 when the clock stays on and 0 when it shows only in menus.
        EventBus.getDefault().post(HandleClockEvent(if (isClockAlwaysOn) 3 else 0))
        SettingsHelper.saveSettingsOnServer()
    }
}
