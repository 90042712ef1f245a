/*
 * Opens one global settings screen chosen by the "card_id" intent extra. Ids 6, 7 and 8 fetch the
 * allowed audio, video or subtitle values from the server and show them in a
 * ChannelSettingsChooserFragment, while 5, 11, 9, 12 and 13 place a custom view or fragment into
 * global_settings_container. For the chooser ids, the value saved in
 * ChannelController.defaultSettings decides which entry starts checked. Special entries ("und",
 * "auto") are shown under a localized label, and a click maps that label back to "zxx" before
 * storing. After a choice the activity posts DefaultSettingsChangedEvent, sends the settings to
 * the server and closes.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import com.brivofen.android.ottplayer.GLOBAL_SETTINGS
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.leanback.app.GuidedStepSupportFragment
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.ChannelSettingsChooserFragment
import com.brivofen.android.ottplayer.leanback.Item
import com.brivofen.android.ottplayer.leanback.activity.LeanbackActivity
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

/**
 * Group and track index given to every plain entry taken from the server list, set apart from -1
 * (the "und" row) and -2 (the "auto" row).
 */
const val TEMP_INDEX = -4

class GlobalSettingsActivity : LeanbackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace starts before super.onCreate and stops after the switch, so it covers layout
        // inflation and the start of whichever screen was picked.
        val trace: Trace = FirebasePerformance.startTrace(GLOBAL_SETTINGS)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_global_settings)


        // A missing extra gives 0, which matches no branch, so the container stays empty.
        val cardId = intent.getIntExtra("card_id", 0)
        when (cardId) {
            // default resolution
            7 -> {
                startGlobalSettingsChooser(cardId)
            }
            // default audio
            6 -> {
                startGlobalSettingsChooser(cardId)
            }
            // default subtitles
            8 -> {
                startGlobalSettingsChooser(cardId)
            }
            // change PIN
            5 -> {
                // Keeps the soft keyboard hidden when the PIN view first appears.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                loadCustomView(CustomChangePinView(this))
            }
            // change password
            11 -> {
                loadCustomView(ChangeUserPasswordView(this))
            }
            // unlock options
            9 -> {
                replaceFragment(SettingsUnlockOptionsView())
            }
            // default time view
            12 -> {
                replaceFragment(TimeViewSettingsChooser())
            }
            // restore settings
            13 -> {
                replaceFragment(RestoreSettingsView())
            }
        }
        trace.stop()
    }

    /**
     * Adds the view on top of whatever the container already holds; nothing is removed first.
     */
    private fun loadCustomView(customView: View) {
        findViewById<FrameLayout>(R.id.global_settings_container).addView(customView)
    }

    private fun replaceFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.global_settings_container, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Reads the current defaults and passes the matching stored value, which may be null, so the
     * opened list can mark it checked.
     */
    private fun startGlobalSettingsChooser(clickedId: Int) {
        val defaultSettings = ChannelController.defaultSettings
        when (clickedId) {
            6 -> {
                openAudio(defaultSettings.audio)
            }
            7 -> {
                openResolution(defaultSettings.video)

            }
            8 -> {
                openSubs(defaultSettings.subtitles)
            }
        }
    }

    private fun openResolution(checkedItemName: String?) {
        MHApi.getInstance()
                .getDefaultVideoList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
                    override fun success(response: GlobalSettingsListResponse) {
                        // Type 2 is video; openGuidedFragment reads the same number back to choose
                        // which default field a click writes.
                        openGuidedFragment(2, getResolutionList(response, checkedItemName))
                    }

                    override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                    }
                })
    }


    private fun openAudio(checkedItemName: String?) {
        MHApi.getInstance()
                .getDefaultAudioList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
                    override fun success(response: GlobalSettingsListResponse) {
                        openGuidedFragment(1, getTextItemsList(response, checkedItemName, 1))
                    }

                    override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                    }
                })
    }

    private fun openSubs(checkedItemName: String?) {
        MHApi.getInstance()
                .getDefaultSubsList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
                    override fun success(response: GlobalSettingsListResponse) {
                        openGuidedFragment(3, getTextItemsList(response, checkedItemName, 3))
                    }

                    override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                    }
                })
    }

    /**
     * Builds audio (type 1) or subtitle (any other type) rows: "und" becomes one localized row
     * with indices -1, "zxx" entries are dropped, and every other value is shown as-is. Example:
     * saved "zxx" and data ["und","eng","zxx"] give [Default checked, "eng" unchecked].
     */
    private fun getTextItemsList(response: GlobalSettingsListResponse, checkedItemName: String?, constantType: Int): ArrayList<Item> {
        val itemList = arrayListOf<Item>()
        var is_checked: Boolean
        var is_selected: Boolean
        val selectString = if (constantType == 1) R.string.track_selection_default else R.string.track_selection_off

        response.data?.forEach {
            is_selected = it == checkedItemName
            // The localized row counts as chosen when the saved value is "und" or "zxx", since a
            // click on that row is saved as "zxx".
            is_checked = checkedItemName == "und" || checkedItemName == "zxx"
            if (it == "und") {
                itemList.add(Item(resources.getString(selectString), is_checked, groupIndex = -1, trackIndex = -1))
                return@forEach
            } else if (it == "zxx") {
                return@forEach
            }
            itemList.add(Item(it, is_selected, groupIndex = TEMP_INDEX, trackIndex = TEMP_INDEX))

        }
        return itemList
    }

    /**
     * Only "auto" is replaced here, by the localized label with indices -2, and it is checked when
     * the saved value is "auto", "zxx" or "und"; "zxx" and "und" entries are kept as plain rows.
     * Example: saved "720p" checks only the "720p" row.
     */
    private fun getResolutionList(response: GlobalSettingsListResponse, checkedItemName: String?): ArrayList<Item> {
        val itemList = arrayListOf<Item>()
        val is_checked = checkedItemName == "auto" || checkedItemName == "zxx" || checkedItemName == "und"

        response.data?.forEach {
            val is_selected = it == checkedItemName
            if (it == "auto") {
                itemList.add(Item(resources.getString(R.string.track_selection_auto), is_checked, groupIndex = -2, trackIndex = -2))
                return@forEach
            }
            itemList.add(Item(it, is_selected, groupIndex = TEMP_INDEX, trackIndex = TEMP_INDEX))
        }
        return itemList
    }

    private fun openGuidedFragment(typeConstant: Int, items: ArrayList<Item>) {
        val fragment = ChannelSettingsChooserFragment()

        fragment.type = typeConstant
        fragment.setiGuidedActionsClicked(object : ChannelSettingsChooserFragment.IGuidedActionsClicked {
            override fun onGuidedActionClicked(item: Item) {
                // fragment.type was set just above, so the branch matches the list that was
                // opened; a type outside 1 to 3 stores nothing but still posts, saves and
                // finishes.
                when (fragment.type) {
                    1 -> {
                        // The special row is recognized by its localized label, because the list
                        // builders put that label in place of its raw value.
                        val nameToSave = if (item.name == resources.getString(R.string.track_selection_default)) "zxx" else item.name
                        ChannelController.defaultSettings.audio = nameToSave
                    }
                    3 -> {
                        val nameToSave = if (item.name == resources.getString(R.string.track_selection_off)) "zxx" else item.name
                        ChannelController.defaultSettings.subtitles = nameToSave
                    }
                    2 -> {
                        val nameToSave = if (item.name == resources.getString(R.string.track_selection_auto)) "zxx" else item.name
                        ChannelController.defaultSettings.video = nameToSave
                    }
                }
                // Listeners are notified before the save call and before finish() closes this
                // screen.
                EventBus.getDefault().post(DefaultSettingsChangedEvent())
                MHApi.getInstance().saveGlobalSettings(ChannelController.defaultSettings)
                finish()
            }
        })

        val arguments = Bundle()
        // The items reach the fragment through its arguments under the key "list".
        arguments.putParcelableArrayList("list", items)
        fragment.arguments = arguments
        // addAsRoot puts the chooser in the same container used by the other settings screens.
        GuidedStepSupportFragment.addAsRoot(this, fragment, R.id.global_settings_container)
    }

}
