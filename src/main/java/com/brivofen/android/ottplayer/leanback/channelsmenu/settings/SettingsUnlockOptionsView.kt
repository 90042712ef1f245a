/*
 * Builds a leanback guided-step screen with three top actions: an always-locked on/off switch, a
 * picker of unlock periods, and an unlock-all command. The chosen period is kept in
 * ChannelController.unlockChannelPeriod. Every action reads it when built, and each sub-action
 * click writes it and then saves through SettingsHelper. The time map links each option label to
 * its milliseconds, so the labels shown in the sub-actions also serve as lookup keys. Turning
 * always-locked on stores ALWAYS_LOCKED_ON and disables the period picker; turning it off restores
 * five minutes.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.os.Bundle

import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.GuidedAction

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.epggrid.epg.UnlockChannelEvent
import com.brivofen.android.ottplayer.fragments.settings.ChannelPasswordDialogFragment
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import org.greenrobot.eventbus.EventBus

class SettingsUnlockOptionsView : SubtitledGuidedStepFragment(R.string.settings_unlock_title, R.drawable.ic_unlock_time_channels_focus) {
    /**
     * Maps each option label from string resources to its period in milliseconds. Sub-action
     * titles are looked up here, so titles and keys must come from the same strings.
     */
    private val timeOptionsMap: MutableMap<String, Long> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        // 300 * 1000 = 300000 ms is five minutes; the others scale the same way, up to 3600000 ms
        // for sixty.
        timeOptionsMap[getString(R.string.five_min)] = 300 * 1000
        timeOptionsMap[getString(R.string.ten_min)] = 600 * 1000
        timeOptionsMap[getString(R.string.twenty_min)] = 1200 * 1000
        timeOptionsMap[getString(R.string.thirty_min)] = 1800 * 1000
        timeOptionsMap[getString(R.string.sixty_min)] = 3600 * 1000
        timeOptionsMap[getString(R.string.settings_unlock_until_restart)] = SESSION_UNLOCK_TIME_MILIS

        // The map is filled before super.onCreate because building the actions, which can happen
        // during creation, reads it through getIsTimeOptionChecked.
        super.onCreate(savedInstanceState)
    }

    /**
     * The period picker starts disabled while always-locked is on. The unlock-all action has no
     * sub-actions, so its click is handled in onGuidedActionClicked.
     */
    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        val alwaysOnSubActions = createAlwaysLockedSubactions()
        val timesSubActions = createTimePickerSubActions()
        val onOffAction = getString(getOnOffDescriptionId(isAlwaysLockedOptionOn()))

        val alwaysActionOnOff = GuidedAction.Builder(activity)
            .id(ACTION_ON_OFF_ID)
            .title(getString(R.string.settings_unlock_time_always))
            .description(onOffAction)
            .subActions(alwaysOnSubActions)
            .focusable(true)
            .build()

        actions.add(alwaysActionOnOff)

        val timesValueDescription = getCurrentActiveTimeOptionsDescription()
        val timesAction = GuidedAction.Builder(activity)
            .title(getString(R.string.settings_unlock_time_set))
            .id(ACTION_TIMES_ID)
            .description(timesValueDescription)
            .enabled(!isAlwaysLockedOptionOn())
            .subActions(timesSubActions)
            .focusable(true)
            .build()

        actions.add(timesAction)

        val unlockAllAction = GuidedAction.Builder(activity)
            .title(getString(R.string.settings_unlock_all))
            .id(UNLOCK_ALL_ID)
            .focusable(true)
            .build()

        actions.add(unlockAllAction)
    }

    /**
     * Six radio options share TIMES_GROUP_ID, so leanback keeps at most one checked. An option is
     * checked only when its mapped period equals the stored one, so with ALWAYS_LOCKED_ON (1000
     * ms) none is checked.
     */
    private fun createTimePickerSubActions(): ArrayList<GuidedAction> {
        val subActions = arrayListOf<GuidedAction>()

        val fiveMin = GuidedAction.Builder(activity).id(SUB_ACTION_FIVE_ID)
            .title(getString(R.string.five_min))
            .checked(getIsTimeOptionChecked(getString(R.string.five_min)))
            .checkSetId(TIMES_GROUP_ID)
            .build()
        val tenMin = GuidedAction.Builder(activity).id(SUB_ACTION_TEN_ID)
            .title(getString(R.string.ten_min))
            .checked(getIsTimeOptionChecked(getString(R.string.ten_min)))
            .checkSetId(TIMES_GROUP_ID)
            .build()
        val twentyMin = GuidedAction.Builder(activity).id(SUB_ACTION_TWENTY_ID)
            .title(getString(R.string.twenty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.twenty_min)))
            .checkSetId(TIMES_GROUP_ID)
            .build()
        val thirtyMin = GuidedAction.Builder(activity).id(SUB_ACTION_THIRTY_ID)
            .title(getString(R.string.thirty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.thirty_min)))
            .checkSetId(TIMES_GROUP_ID)
            .build()
        val sixtyMin = GuidedAction.Builder(activity).id(SUB_ACTION_SIXTY_ID)
            .title(getString(R.string.sixty_min))
            .checked(getIsTimeOptionChecked(getString(R.string.sixty_min)))
            .checkSetId(TIMES_GROUP_ID)
            .build()
        val sessionOnly =
            GuidedAction.Builder(activity).id(SUB_ACTION_SESSION_ID).title(getString(R.string.settings_unlock_until_restart))
                .checked(getIsTimeOptionChecked(getString(R.string.settings_unlock_until_restart)))
                .checkSetId(TIMES_GROUP_ID)
                .build()

        subActions.add(fiveMin)
        subActions.add(tenMin)
        subActions.add(twentyMin)
        subActions.add(thirtyMin)
        subActions.add(sixtyMin)
        subActions.add(sessionOnly)

        return subActions
    }

    /**
     * Exactly one option of this ON_OFF_GROUP_ID pair is checked, as decided by
     * isAlwaysLockedOptionOn.
     */
    private fun createAlwaysLockedSubactions(): ArrayList<GuidedAction> {
        val subActions = arrayListOf<GuidedAction>()

        val off = GuidedAction.Builder(activity).id(SUB_ACTION_OFF_ID)
            .title(getString(R.string.settings_unlock_time_turn_off))
            .checked(!isAlwaysLockedOptionOn())
            .checkSetId(ON_OFF_GROUP_ID)
            .build()

        val on = GuidedAction.Builder(activity).id(SUB_ACTION_ON_ID).title(getString(R.string.settings_unlock_time_turn_on))
            .checked(isAlwaysLockedOptionOn())
            .checkSetId(ON_OFF_GROUP_ID)
            .build()

        subActions.add(on)
        subActions.add(off)

        return subActions
    }

    private fun isAlwaysLockedOptionOn(): Boolean {
        return ChannelController.unlockChannelPeriod != null && ChannelController.unlockChannelPeriod == ALWAYS_LOCKED_ON
    }

    /**
     * While always-locked, this shows five minutes (5 * 60000 = 300000 ms), the value restored on
     * switching off. For the session value it shows that label; otherwise it formats the stored
     * period, which must then be non-null.
     */
    private fun getCurrentActiveTimeOptionsDescription(): String {
        return if (ChannelController.unlockChannelPeriod != null && ChannelController.unlockChannelPeriod == ALWAYS_LOCKED_ON) {
            " ${FormatterHelper.formatDateToMinutes(5 * 60000L)}  ${getString(R.string.minutes)}"
        } else if (ChannelController.unlockChannelPeriod == timeOptionsMap[getString(R.string.settings_unlock_until_restart)]) {
            getString(R.string.settings_unlock_until_restart)
        } else {
            " ${FormatterHelper.formatDateToMinutes(ChannelController.unlockChannelPeriod!!)}  ${getString(R.string.minutes)}"
        }
    }

    /**
     * An unknown label yields null from the map, which matches only when no period is stored.
     */
    private fun getIsTimeOptionChecked(name: String): Boolean {
        return timeOptionsMap[name] == ChannelController.unlockChannelPeriod
    }

    /**
     * For unlock-all, the password is asked for in a non-cancelable dialog, and only a passing
     * check unlocks.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)

        if (action?.id == UNLOCK_ALL_ID) {
            val dialogFragment = ChannelPasswordDialogFragment.newInstance(ChannelController.channel)
            dialogFragment.isCancelable = false
            dialogFragment.setOnPasswordCheckListener { canBeUnlocked ->
                if (canBeUnlocked) {
                    // The last played channel's lock is checked before unlockAllChannels runs, and
                    // an UnlockChannelEvent is posted only if that channel was locked.
                    val channel = ChannelController.getChannelByIndex(ChannelController.lastPlayedChannelIndex)

                    if (channel.isLocked == true) {
                        EventBus.getDefault().post(UnlockChannelEvent(channel))
                    }
                    ChannelController.unlockAllChannels()
                    context?.let { ToastUtil.showStyledToastMessage(it, getString(R.string.unlock_all_channels_success)) }
                }
            }

            // The context must be a FragmentActivity, or this cast throws.
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            dialogFragment.show(fragmentManager, "")
        }
    }

    /**
     * Positions are looked up by id on each click. Both rows are then refreshed and the settings
     * saved to the server for any sub-action, even one whose id matches no branch.
     */
    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        val onOffActionPosition = findActionPositionById(ACTION_ON_OFF_ID)
        val onOffAction = actions[onOffActionPosition]

        val timesActionPosition = findActionPositionById(ACTION_TIMES_ID)
        val timesAction = actions[timesActionPosition]

        when (action?.id) {
            SUB_ACTION_OFF_ID -> {
                // When off is clicked and checked, !true gives false, so the description reads the
                // turn-off string.
                onOffAction.description = getString(getOnOffDescriptionId(!action.isChecked))

                // Leaving always-locked replaces the sentinel with five minutes, 300000 ms; a real
                // period already stored is kept.
                if (isAlwaysLockedOptionOn()) ChannelController.unlockChannelPeriod = 5 * 60000L
                timesAction.isEnabled = true
            }
            SUB_ACTION_ON_ID -> {
                onOffAction.description = getString(getOnOffDescriptionId(action.isChecked))

                ChannelController.unlockChannelPeriod = ALWAYS_LOCKED_ON
                timesAction.isEnabled = false
            }
            in (SUB_ACTION_FIVE_ID..SUB_ACTION_SESSION_ID) -> {
                // Ids 3 through 8 form the times range. The clicked title is the map key, so a
                // title absent from the map stores null.
                ChannelController.unlockChannelPeriod = timeOptionsMap[action!!.title.toString()]
                timesAction.description = getCurrentActiveTimeOptionsDescription()
            }
        }

        notifyActionChanged(onOffActionPosition)
        notifyActionChanged(timesActionPosition)

        SettingsHelper.saveSettingsOnServer()

        return super.onSubGuidedActionClicked(action)
    }

    private fun getOnOffDescriptionId(isActive: Boolean): Int {
        return if (isActive) {
            R.string.settings_unlock_time_turn_on
        } else {
            R.string.settings_unlock_time_turn_off
        }
    }
}
