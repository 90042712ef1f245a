/*
 * Loads and edits the global default track settings and the time zone choice for the settings
 * screen. On creation it starts four MHApi requests: three fill the video, audio and subtitle
 * option lists, which become empty on failure, and one hands the current defaults to
 * ChannelController. Option codes become labels through getGlobalSettingDomainValue. Updates
 * change the ChannelController defaults, post an EventBus event and save to the server. The time
 * zone helpers build on java.util.TimeZone and TimeUtil.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brivofen.android.ottplayer.HandleClockEvent
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.leanback.LanguageFormatterUtil
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent
import com.brivofen.android.ottplayer.leanback.launcher.settings.preference.custom.GlobalSettingsModel
import com.brivofen.android.ottplayer.utils.TimeUtil
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * getCurrentTimeZone strips this prefix from the stored zone, so "Etc/UTC" is shown as "UTC".
 */
private const val ETC = "Etc/"
/**
 * Matched case-insensitively to drop IDs such as Etc/GMT+5 from the offered zone list.
 */
private const val ETC_GMT = "etc/gmt"

// Setting types: 1 = audio, 2 = video, 3 = subtitles
class SettingsViewModel(private val appContext: Application) : ViewModel() {

    /**
     * Option lists shown on the screen, each holding code and label pairs; each is set only by its
     * own request in init.
     */
    private val _videoSettingsData = MutableLiveData<List<GlobalSettingsModel>>()
    private val _audioSettingsData = MutableLiveData<List<GlobalSettingsModel>>()
    private val _subsSettingsData = MutableLiveData<List<GlobalSettingsModel>>()

    val videoSettingsData: LiveData<List<GlobalSettingsModel>>
        get() = _videoSettingsData
    val audioSettingsData: LiveData<List<GlobalSettingsModel>>
        get() = _audioSettingsData
    val subsSettingsData: LiveData<List<GlobalSettingsModel>>
        get() = _subsSettingsData

    init {
        val mhApi = MHApi.getInstance()
        mhApi.getDefaultVideoList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                // setValue throws off the main thread, so these callbacks rely on being delivered
                // there; a null response or null data gives an empty list.
                _videoSettingsData.value = getSettingsConfig(2, response?.data)
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                _videoSettingsData.value = emptyList()
            }
        })

        mhApi.getDefaultAudioList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                _audioSettingsData.value = getSettingsConfig(1, response?.data)
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                _audioSettingsData.value = emptyList()
            }
        })

        mhApi.getDefaultSubsList(object : ARestService.WrapperCallback<GlobalSettingsListResponse> {
            override fun success(response: GlobalSettingsListResponse?) {
                _subsSettingsData.value = getSettingsConfig(3, response?.data)
            }

            override fun failure(call: Call<GlobalSettingsListResponse>, t: Throwable) {
                _subsSettingsData.value = emptyList()
            }
        })

        mhApi.getGlobalSettings(object : ARestService.WrapperCallback<DefaultSettingsResponse> {
            override fun success(response: DefaultSettingsResponse?) {
                // A null response or null data returns early and leaves the controller's defaults
                // unchanged; a failure likewise changes nothing.
                ChannelController.setDefaultSettings(response?.data ?: return)
            }

            override fun failure(call: Call<DefaultSettingsResponse>, t: Throwable) {
            }
        })
    }

    /**
     * Builds a preference summary; for example, type 1 with "und" gives the
     * track_selection_default string.
     */
    fun getChannelSettingPrefSummary(type: Int, selectedValue: String): String {
        return getGlobalSettingDomainValue(type, selectedValue)
    }

    /**
     * Default markers are stored as "zxx", so for video both "auto" and "und" collapse to it;
     * other codes are stored as given. A null value changes nothing and sends no event, while an
     * unknown type still posts the event and saves the unchanged settings.
     */
    fun updateDefaultChannelSettings(settingsType: Int, newValue: String?) {
        if (newValue == null) return
        val defaultSettings = ChannelController.getDefaultSettings()
        when (settingsType) {
            1 -> {
                defaultSettings.audio =
                    if (isItGlobalDefaultValue(1, newValue)) "zxx" else newValue
            }
            3 -> {
                defaultSettings.subtitles =
                    if (isItGlobalDefaultValue(3, newValue)) "zxx" else newValue
            }
            2 -> {
                defaultSettings.video =
                    if (isItGlobalDefaultValue(2, newValue)) "zxx" else newValue
            }
        }
        // Posted before the save starts, so the change event does not depend on the save
        // succeeding.
        EventBus.getDefault().post(DefaultSettingsChangedEvent())
        MHApi.getInstance().saveGlobalSettings(defaultSettings)
    }

    private fun getSettingsConfig(
        type: Int,
        serverData: List<String>?
    ): List<GlobalSettingsModel> {
        // "zxx" entries are left out, so the lists never offer it, while "und" or "auto" stay and
        // get the category label; for example, video ["zxx","auto","en"] gives two entries.
        return serverData?.mapNotNull {
            if (it == "zxx")
                null
            else {
                val itemValue = getGlobalSettingDomainValue(type, it)
                GlobalSettingsModel(it, itemValue)
            }

        } ?: emptyList()
    }

    /**
     * Default markers for the type map to that type's category string; any other code goes through
     * LanguageFormatterUtil.formatLanguage.
     */
    private fun getGlobalSettingDomainValue(type: Int, result: String): String {
        return if (isItGlobalDefaultValue(
                type,
                result
            )
        ) getDefaultCategoryValue(type) else LanguageFormatterUtil.formatLanguage(
            result
        )
    }

    /**
     * Video defaults read as auto, audio defaults as default and subtitles as off; an unknown type
     * gets an empty label.
     */
    private fun getDefaultCategoryValue(type: Int): String {
        return when (type) {
            2 -> appContext.getString(R.string.track_selection_auto)
            1 -> appContext.getString(R.string.track_selection_default)
            3 -> appContext.getString(R.string.track_selection_off)
            else -> ""
        }
    }

    /**
     * Video also accepts "auto" besides the shared "und" and "zxx"; any other type never matches.
     */
    private fun isItGlobalDefaultValue(type: Int, result: String): Boolean {
        return when (type) {
            2 -> {
                result == "auto" || result == "zxx" || result == "und"
            }
            1, 3 -> {
                result == "und" || result == "zxx"
            }
            else -> false
        }
    }

    /**
     * Stores the flag, posts HandleClockEvent with 3 when the clock is always on or 0 otherwise,
     * then asks SettingsHelper to save the settings on the server.
     */
    fun updateClockVisibility(isClockAlwaysOn: Boolean) {
        ChannelController.setIsClockAlwaysOn(isClockAlwaysOn)
        EventBus.getDefault()
            .post(HandleClockEvent(if (isClockAlwaysOn) 3 else 0))
        SettingsHelper.saveSettingsOnServer()
    }

    /**
     * Builds the zone picker from every JVM zone ID except the Etc/GMT ones, passing the ID as
     * both value and label and the current offset string as the third argument.
     */
    fun getAvailableTimeZoneList(): List<GlobalSettingsModel> {
        return TimeZone.getAvailableIDs().filter {
            return@filter it.startsWith(ETC_GMT, ignoreCase = true).not()
        }.map {
            GlobalSettingsModel(it, it, getUtcOffset(it))
        }
    }

    private fun getUtcOffset(timeZone: String): String {
        val timeZoneObj = TimeZone.getTimeZone(timeZone)
        // The offset is taken at the current instant, so daylight saving is included; New York in
        // summer gives -14400000 ms.
        val offsetInMillis = timeZoneObj.getOffset(Date().time)
        val offset = offsetInMillis.toLong()
        // toHours truncates toward zero, so the sign stays on the hour; -5.5 h gives hours -5 and
        // minutes abs(-330 - -300) = 30.
        val hours = TimeUnit.MILLISECONDS.toHours(offset)
        val minutes = abs(
            TimeUnit.MILLISECONDS.toMinutes(offset) -
                    TimeUnit.HOURS.toMinutes(hours)
        )

        // %+03d always prints a sign and two digits, so -5 h 30 m becomes GMT-05:30 and +9 h
        // becomes GMT+09:00.
        return String.format("GMT%+03d:%02d", hours, minutes)
    }

    fun getCurrentTimeZone(): String {
        // removePrefix removes only a leading "Etc/" and is case-sensitive, unlike the list
        // filter.
        return TimeUtil.getCurrentTimeZone().removePrefix(ETC)
    }

    /**
     * A null value leaves the saved zone untouched and returns null; otherwise
     * TimeUtil.saveTimeZone runs and Unit is returned.
     */
    fun updateTimeZone(newTimeZone: String?): Unit? {
        return newTimeZone?.run {
            TimeUtil.saveTimeZone(this)
        }
    }
}
