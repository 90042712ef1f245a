/*
 * Backs the channel playback screen by holding the selected channel, its programme (EPG) list and
 * the programme being played, all published as LiveData for the UI. A channel change reaches
 * channelObserver, which checks access and lock state and then loads that channel's programmes
 * from dbManager. UI calls such as getEpgByStartHour, startLive, startPrevious and startNext all
 * go through playEpg, whose playingEpg value drives prevEpg, nextEPG and uriToPlay. A preference
 * listener parks a refreshed list in newEpgList, and the next playEpg uses it once. The init block
 * registers the observers, the listener and a one-second main-thread clock, and onCleared removes
 * each of them.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.databasemodule.IDBManager
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.dbupdateservice.mapEpgDbModel
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.enums.ChannelsPlayerState
import com.brivofen.android.ottplayer.model.ChannelItem
import com.brivofen.android.ottplayer.utils.PreferenceStorage
import com.brivofen.android.ottplayer.utils.SingleLiveEvent
import java.util.concurrent.TimeUnit

/**
 * position is a playback offset in milliseconds, with -1 passed for live or unset. An epgStart of
 * -1 makes getEpgByStartHour pick the current programme. Any other value must equal a programme
 * start exactly.
 */
class ChannelsPlaybackViewModel(
    private val dbManager: IDBManager,
    channelId: String?,
    var position: Long?,
    var epgStart: Long?,
    private val isFavoriteChannel: Boolean
) : ViewModel() {

    /**
     * Both runnables run on the main looper, so they can assign LiveData.value directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val timerRunnable = TimerRunnable()
    /**
     * Runs 2000 ms after the last digit key. It turns the typed channel number into a list index
     * and switches to that channel. Empty or non-numeric input only clears the picker.
     */
    private val channelNumberRunnable = Runnable {
        val newPosition = channelNumberPickerValue.value?.toIntOrNull()
        if (newPosition == null) {
            _channelNumberPickerValue.value = ""
            return@Runnable
        }

        val listPosition =
            ChannelController.getListPositionFromChannelPosition(
                newPosition,
                ChannelController.getAllVisibleChannels()
            )
        val newChannelItem = ChannelController.getChannelByIndex(listPosition)
        newChannelItem?.let {
            // Resetting both to -1 makes the next getEpgByStartHour start the current programme
            // instead of a stale offset.
            position = -1
            epgStart = -1
            switchChannel(it)
        }
        // The picker is cleared whether or not a channel was found at that index.
        _channelNumberPickerValue.value = ""
    }

    private val _channel = MutableLiveData(
        ChannelController.getChannelItemByID(
            channelId,
            isFavoriteChannel,
            ChannelController.getAllVisibleChannels()
        )
    )
    val channel: LiveData<ChannelItem> = _channel

    private val _currentTime = MutableLiveData<Long>()
    val currentTime: LiveData<Long> = _currentTime

    private val _epgList = MutableLiveData<List<EPG>?>()
    val epgList: LiveData<List<EPG>?> = _epgList

    /**
     * getEpgsDesc sets this to true once a list arrives, and nothing here sets it back to false.
     */
    val hasEpgList = MutableLiveData<Boolean>(false)

    /**
     * Holds a list reloaded after a background EPG update. playEpg reads it, then clears it.
     */
    private val newEpgList = MutableLiveData<List<EPG>?>()

    private val _screenState = MutableLiveData<ChannelsPlayerState>(ChannelsPlayerState.HIDDEN)
    val screenState: LiveData<ChannelsPlayerState> = _screenState

    private val _playingEpg = MutableLiveData<EPG?>()
    val playingEpg: LiveData<EPG?> = _playingEpg

    private val _channelNumberPickerValue = MutableLiveData<String>()
    val channelNumberPickerValue: LiveData<String> = _channelNumberPickerValue

    private val _showPasswordView = SingleLiveEvent<Unit>()
    val showPasswordView: LiveData<Unit>
        get() = _showPasswordView

    private val _hidePasswordView = SingleLiveEvent<Unit>()
    val hidePasswordView: LiveData<Unit>
        get() = _hidePasswordView

    private val _showNoSubscription = SingleLiveEvent<Unit>()
    val showNoSubscription: LiveData<Unit>
        get() = _showNoSubscription

    private val _isLive = MutableLiveData(false)
    /**
     * distinctUntilChanged keeps observers from firing when a setter repeats the same value.
     */
    val isLive = _isLive.distinctUntilChanged()

    private val _isStartFromBeginningEnabled = MutableLiveData(false)
    val isStartFromBeginningEnabled = _isStartFromBeginningEnabled.distinctUntilChanged()

    private val _isFastForwardEnabled = MutableLiveData(false)
    val isFastForwardEnabled = _isFastForwardEnabled.distinctUntilChanged()

    private val _isGoBackEnabled = MutableLiveData(false)
    val isGoBackEnabled = _isGoBackEnabled.distinctUntilChanged()

    /**
     * Holds the state that was active before the last changeState call.
     */
    val oldScreenState = MutableLiveData(ChannelsPlayerState.HIDDEN)
    val distinctScreenState = screenState.distinctUntilChanged()

    val channelNumber = Transformations.map(channel) {
        it.channelNumber
    }

    val channelLogo = Transformations.map(channel) {
        it.images
    }

    /**
     * prevEpg and nextEPG recompute only when playingEpg changes, reading epgList as it is at that
     * moment.
     */
    val prevEpg = Transformations.map(playingEpg) {
        getPreviousEpg()
    }

    val nextEPG = Transformations.map(playingEpg) {
        getNextEpg()
    }

    /**
     * Gives a live URI when the programme is current and a VOD URI built from its start and stop
     * otherwise. It is null when there is no channel or programme.
     */
    val uriToPlay = Transformations.map(playingEpg) {
        val channelItem = channel.value ?: return@map null
        it ?: return@map null

        if (it.isCurrent) {
            ChannelController.liveChannelForID(
                channelItem.id,
                it.start
            )
        } else {
            ChannelController.getVODForID(
                channelItem.id,
                it.start,
                it.stop
            )
        }
    }

    /**
     * Each new channel becomes the selected index, and access is then checked before the lock.
     * Access 0 shows no subscription, a locked channel asks for the password, and any other
     * channel loads its EPGs. A null id returns before the password view is hidden.
     */
    private val channelObserver = Observer<ChannelItem?> {
        it?.let { channel ->
            ChannelController.setCurrentSelectedChannelIndex(
                ChannelController.getChannelIndexByID(
                    channel,
                    ChannelController.getAllVisibleChannels()
                )
            )
            val channelAccess = channel.access
            when {
                channelAccess != null && channelAccess == 0 -> _showNoSubscription.call()
                channel.isLocked == true -> _showPasswordView.call()
                else -> {
                    getEpgsDesc(channel.id ?: return@Observer)
                    _hidePasswordView.call()
                }
            }
        }
    }

    // Keeps prevEpg and nextEPG observed so their mapped values stay up to date
    private val dummyObserver = Observer<Any?> {}

    /**
     * When the last-update key changes, this reloads the current channel's EPGs. It keeps the
     * result only if its first entry belongs to that channel, so an empty or stale result leaves
     * null.
     */
    private val onSharedPreferenceChangeListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "last_epg_update_key" -> {
                    val channelId = channel.value?.id
                    if (channelId.isNullOrEmpty()) {
                        newEpgList.value = null
                    } else {
                        dbManager.getSortedEpgsDesc(
                            channelId,
                            ServerTimeHelper.getCurrentTimeInSecconds()
                        ) { epgs ->
                            newEpgList.value =
                                if (channelId == epgs.firstOrNull()?.channelId) {
                                    mapEpgDbModel(epgs)
                                } else {
                                    null
                                }
                        }
                    }
                }
            }
        }

    /**
     * Every observeForever and registration here has a matching removal in onCleared. Without
     * those removals, the view model would keep receiving callbacks after it is cleared.
     */
    init {
        SharedPreferencesHelper.getAppPrefs()
            .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        channel.observeForever(channelObserver)
        prevEpg.observeForever(dummyObserver)
        nextEPG.observeForever(dummyObserver)
        handler.post(timerRunnable)
    }

    /**
     * Appends the pressed digit to the picker text. With a maximum of 3 digits, "123" followed by
     * 4 starts over as "4". Each key cancels and restarts the 2000 ms countdown.
     */
    fun handleKeyEvent(event: KeyEvent) {
        val currentValue = _channelNumberPickerValue.value ?: ""
        // Start a new number once the maximum number of digits has been entered
        val oldValue =
            if (currentValue.length < ChannelController.getMaxDigitsInChannelNumber()) currentValue else ""
        _channelNumberPickerValue.value = "$oldValue${event.number}"
        handler.removeCallbacks(channelNumberRunnable)
        handler.postDelayed(channelNumberRunnable, 2000)
    }

    /**
     * The old state is copied before the new one is set, so observers of screenState can compare
     * against oldScreenState.
     */
    fun changeState(state: ChannelsPlayerState) {
        oldScreenState.value = _screenState.value
        _screenState.value = state
    }

    override fun onCleared() {
        super.onCleared()
        SharedPreferencesHelper.getAppPrefs()
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        handler.removeCallbacks(timerRunnable)
        handler.removeCallbacks(channelNumberRunnable)
        channel.removeObserver(channelObserver)
        prevEpg.removeObserver(dummyObserver)
        nextEPG.removeObserver(dummyObserver)
    }

    /**
     * Needs epgList loaded first. Unless epgStart is -1, it looks for a programme whose start
     * equals epgStart exactly, and otherwise it takes the current one. It then plays from the
     * stored position.
     */
    fun getEpgByStartHour() {
        val epgList = epgList.value ?: return
        val current = if (epgStart == null || epgStart != -1L) {
            epgList
                .firstOrNull { epg -> epg.start == epgStart }
        } else {
            getCurrent()
        }
        current ?: return
        playEpg(current, position ?: -1)
    }

    fun startLive() {
        // isLive is set even when no current programme is found.
        _isLive.value = true
        val currentEpg = getCurrent() ?: return
        playEpg(currentEpg, -1)
    }

    fun startPrevious(fromStart: Boolean = false) {
        _isLive.value = false
        val prevEpg = prevEpg.value ?: return
        // start and stop are in seconds, so the duration comes out in milliseconds. For a
        // programme from 1000 to 4600, the duration is 3,600,000 ms and playback begins at
        // 3,540,000 ms, 60 s before the end.
        val duration = (prevEpg.stop * 1000L - prevEpg.start * 1000L)
        playEpg(prevEpg, if (fromStart) 0 else duration - TimeUnit.SECONDS.toMillis(60))
    }

    fun startNext() {
        val currentEpg = playingEpg.value ?: return
        val nextEpg = nextEPG.value ?: return
        // Does nothing while the live programme plays. getNextEpg would return that same programme
        // at index 0.
        if (currentEpg.isCurrent) return
        playEpg(nextEpg, 0)
    }

    fun playChannelById(id: String, isFavorite: Boolean, startTime: Long, position: Long = -1) {
        // These are stored before the switch so that a later getEpgByStartHour for the new channel
        // uses them.
        this.position = position
        this.epgStart = startTime
        val channelList = ChannelController.getAllVisibleChannels()
        val newChannelItem = ChannelController.getChannelItemByID(id, isFavorite, channelList)
        switchChannel(newChannelItem)
    }

    fun setIsLive(isLive: Boolean) {
        _isLive.value = isLive
    }

    fun setIsFastForwardEnabled(isFastForwardEnabled: Boolean) {
        _isFastForwardEnabled.value = isFastForwardEnabled
    }

    fun setIsGoBackEnabled(isGoBackEnabled: Boolean) {
        _isGoBackEnabled.value = isGoBackEnabled
    }

    fun setIsStartFromBeginningEnabled(isStartFromBeginningEnabled: Boolean) {
        _isStartFromBeginningEnabled.value = isStartFromBeginningEnabled
    }

    fun saveCurrentlyPlayingEpgToPreferences() {
        val currentEpg = playingEpg.value ?: return
        saveEpgToPreferences(currentEpg)
    }

    private fun saveEpgToPreferences(epg: EPG) {
        PreferenceStorage.saveLastPlayedEpg(
            ChannelController.getChannelItemByID(epg.chan_id),
            epg.start
        )
    }

    /**
     * Records the previously playing programme as last played, or this programme if nothing has
     * played yet. A pending refreshed list for the current channel first replaces epg with the
     * entry of the same start and stop. Failing that, it uses the entry containing the selected
     * time. If neither matches, the given epg and position are used and epgList stays unchanged.
     */
    fun playEpg(epg: EPG, position: Long) {
        var finalEpg: EPG = epg
        var finalPosition: Long? = position
        val previousEpg = playingEpg.value
        if (previousEpg == null) {
            saveEpgToPreferences(epg)
        } else {
            saveEpgToPreferences(previousEpg)
        }

        val updatedList = newEpgList.value
        // Clearing before use means a refreshed list is applied at most once.
        newEpgList.value = null
        if (!updatedList.isNullOrEmpty() && updatedList.first().chan_id == channel.value?.id) {
            updatedList.firstOrNull { it.start == epg.start && it.stop == epg.stop }
                ?.let {
                    finalEpg = it
                    _epgList.value = updatedList
                } ?: run {
                // For start 1000 and position 90,000 ms, selectedTime is 1090. A refreshed entry
                // spanning 1050 to 2000 then plays from (1090 - 1050) * 1000 = 40,000 ms.
                val selectedTime = epg.start + if (position > 0) (position / 1000) else 0L
                updatedList.firstOrNull { epg1 ->
                    selectedTime >= epg1.start && selectedTime < epg1.stop
                }
                    ?.let {
                        finalEpg = it
                        finalPosition = (selectedTime - it.start) * 1000
                        _epgList.value = updatedList
                    }
            }
        }

        this.position = finalPosition
        _playingEpg.value = finalEpg
        // Every play request also triggers an EPG update check across the whole channel list.
        UpdateDbManager.checkForEpgUpdate(
            BaseApplication.getAppContext(),
            ChannelController.channelList
        )
    }

    private fun switchChannel(newChannelItem: ChannelItem) {
        _channel.value = newChannelItem
    }

    /**
     * Takes the entry at index+1, the earlier programme in a descending list. It returns null past
     * the end of the list or when the playing EPG is not in the list by equality.
     */
    private fun getPreviousEpg(): EPG? {
        val currentPlayingEpg = playingEpg.value ?: return null
        val list = epgList.value ?: return null
        var epgGroupPosition = list.indexOfFirst { it == currentPlayingEpg }
        if (epgGroupPosition == -1) return null
        epgGroupPosition++
        if (epgGroupPosition >= list.size) {
            epgGroupPosition = -1
        }
        return if (epgGroupPosition == -1) null else list[epgGroupPosition]
    }

    /**
     * Takes the entry at index-1, clamped to 0, so the newest entry returns itself.
     */
    private fun getNextEpg(): EPG? {
        val currentPlayingEpg = playingEpg.value ?: return null
        val list = epgList.value ?: return null
        var epgGroupPosition = list.indexOfFirst { it == currentPlayingEpg }
        if (epgGroupPosition == -1) return null
        epgGroupPosition--
        if (epgGroupPosition < 0) epgGroupPosition = 0
        return list[epgGroupPosition]
    }

    private fun getCurrent(): EPG? {
        return epgList.value
            ?.firstOrNull { epg ->
                epg.isCurrent
            }
    }

    /**
     * Replaces epgList without touching playingEpg, so prevEpg and nextEPG stay stale until the
     * next playEpg.
     */
    fun getEpgsDesc(channelId: String) {
        dbManager.getSortedEpgsDesc(channelId, ServerTimeHelper.getCurrentTimeInSecconds()) { epgs ->
            _epgList.value = mapEpgDbModel(epgs)
            hasEpgList.value = true

        }

    }

    /**
     * Publishes server time and reposts itself every TIME_DELAY. It stops only when onCleared
     * removes it.
     */
    private inner class TimerRunnable : Runnable {

        override fun run() {
            val currentTime = ServerTimeHelper.getCurrentTime()
            _currentTime.value = currentTime
            handler.postDelayed(this, TIME_DELAY)
        }
    }

    companion object {
        /**
         * Tick interval in milliseconds.
         */
        const val TIME_DELAY = 1000L
    }
}
