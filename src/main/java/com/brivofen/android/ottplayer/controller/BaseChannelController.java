/*
 * Holds the in-memory channel list for an OTT player and keeps it in step with the backend channel
 * list, the user's saved per-device settings and a map of temporarily unlocked channels.
 * updateChannelSettings builds the list, either from backend defaults or by merging saved device
 * items with backend data. The restore methods fetch the backend list asynchronously through
 * MHApi, rebuild or reset the affected fields in their callbacks, then push the result back to the
 * server. Selection is tracked as an index into the visible channels only, while most lookups walk
 * the full list including hidden ones. Temporary unlocks are timestamps kept in a map, persisted
 * as JSON in shared preferences and compared against a configurable unlock period.
 */
package com.brivofen.android.ottplayer.controller;

import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsUnlockOptionsViewKt;
import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivofen.android.ottplayer.HandleClockEvent;
import com.brivofen.android.ottplayer.adapters.settings.SettingsHelper;
import com.brivofen.android.ottplayer.analytics.AnalyticsManager;
import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.leanback.categories.CategoriesBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsListBrowseFragment;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.DefaultSettingsChangedEvent;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public abstract class BaseChannelController {
    /**
     * Length of a temporary unlock window. It is added to a timestamp taken from
     * ServerTimeHelper.getCurrentTime, so it is in that clock's units; the constructor and
     * getUnlockChannelPeriod fall back to it.
     */
    public static final long DEFAULT_TEMPORARY_UNLOCK_PERIOD = 300000L;
    public static final int MAX_NUMBERS_CHANNEL_LIST = 3;
    /**
     * Backend positions are reduced modulo this value to get channel numbers, e.g. 100012 % 100000
     * gives 12; the list builders below use the literal with the same value.
     */
    public static final int PAID_CHANNEL_DIVISOR = 100000;
    private static final int THUMBNAIL_TIME_OFFSET = 240;
    private static final int THUMBNAIL_TIME_OFFSET_LIVE = 10;
    /**
     * Shared-preferences key under which the temporary unlock map is stored as JSON, mapping
     * channel id to unlock time.
     */
    private static final String _TEMP_UNLOCK_KEY = "temp_unlock";
    /**
     * Set and read only through setChannel/getChannel; it is not derived from
     * currentSelectedChannelIndex the way getCurrentChannel is.
     */
    private ChannelItem channel;
    /**
     * Cleared by clockInMenu during a settings restore.
     */
    private boolean isClockAlwaysOn;
    /**
     * Notified once for every backend channel that has no saved device entry in
     * updateDeviceChannelItemList.
     */
    private HasNewChannelsListener newChannelsListener;
    private String vodToLoadChannelID;

    /**
     * Index into getAllVisibleChannels(), not into channelsList, so hiding channels can shift
     * which channel it points at.
     */
    protected int currentSelectedChannelIndex = 0;
    /**
     * Holds the previous value of currentSelectedChannelIndex, copied over by
     * setCurrentSelectedChannelIndex.
     */
    protected int lastPlayedChannelIndex = 0;

    public interface HasNewChannelsListener {
        void onNewChannels();
    }

    /**
     * Can be set to null through the setter; getUnlockChannelPeriod then returns the default, but
     * cleanTemporaryUnlockList reads this field directly.
     */
    private Long unlockChannelPeriod;

    public DefaultSettings getDefaultSettings() {
        return this.defaultSettings;
    }

    public void setDefaultSettings(DefaultSettings defaultSettings) {
        this.defaultSettings = defaultSettings;
    }

    public int getChannelCategoryPosition() {
        return this.channelCategoryPosition;
    }

    public void setChannelCategoryPosition(int channelCategoryPosition) {
        this.channelCategoryPosition = channelCategoryPosition;
    }

    public int getCategoryPosition() {
        return this.categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
    }

    public void setUnlockChannelPeriod(Long unlockChannelPeriod) {
        this.unlockChannelPeriod = unlockChannelPeriod;
    }

    private DefaultSettings defaultSettings = new DefaultSettings();
    private int channelCategoryPosition = ChannelsListBrowseFragment.getDEFAULT_SELECTED_POSITION();
    private int categoryPosition = CategoriesBrowseFragment.getDEFAULT_SELECTED_POSITION();
    /**
     * Keyed by category id string and replaced wholesale by onCategoriesReceived.
     */
    private Map<String, ChannelCategoryWrapper> categories = new HashMap();
    /**
     * Master list including hidden channels. getChannelsList and getChannelList return this same
     * object, and the rebuild methods clear and refill it in place so callers holding the
     * reference see the new contents.
     */
    private ArrayList<ChannelItem> channelsList = new ArrayList<>();
    /**
     * Channel id to the time the unlock began. Expired entries stay until cleanTemporaryUnlockList
     * runs at construction or removeUnlockedChannelListEntry removes one.
     */
    private Map<String, Long> temporaryUnlockedChannels = new HashMap();

    /**
     * Subclass hook used by the three-argument getChannelItemByID; here every id match passes
     * whatever isFavorite is.
     */
    protected boolean additionalFavoriteCheck(ChannelItem channel, Boolean isFavorite) {
        return true;
    }

    /**
     * No-op here; neither callback is invoked unless a subclass overrides it.
     */
    public void addFavoriteChannel(ChannelItem currentChannel, Function0<Unit> onSuccessCallback, Function0<Unit> onErrorCallback) {
    }

    /**
     * Returns 3, the same value as MAX_NUMBERS_CHANNEL_LIST.
     */
    public int getMaxDigitsInChannelNumber() {
        return 3;
    }

    /**
     * Subclass hook applied to every backend list before it is turned into channel items; here the
     * list passes through unchanged.
     */
    protected List<Channel> getUpdatedChannelList(List<Channel> originChannelList) {
        return originChannelList;
    }

    /**
     * No-op here; the callback is never invoked unless a subclass overrides it.
     */
    public void removeChannelFromFavorites(ChannelItem currentChannel, Function0<Unit> onSuccessCallback) {
    }

    /**
     * The period is set before loading the stored map because cleanTemporaryUnlockList reads the
     * field directly, so stored unlocks are pruned against the default period.
     */
    public BaseChannelController() {
        this.unlockChannelPeriod = Long.valueOf(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
        getTempUnlockChannelsMapFromPreffs();
    }

    /**
     * First match by id in the full list, including hidden channels, or -1 when no channel has the
     * id.
     */
    public int getChannelIndexByID(String channelID) {
        for (ChannelItem channelItem : this.channelsList) {
            if (channelItem.getId().equals(channelID)) {
                return this.channelsList.indexOf(channelItem);
            }
        }
        return -1;
    }

    /**
     * Matching goes through areChannelsEqual, so a subclass that overrides it changes what counts
     * as the same channel.
     */
    public int getChannelIndexByID(ChannelItem channelItem, List<ChannelItem> observedList) {
        for (ChannelItem candidate : observedList) {
            if (areChannelsEqual(channelItem, candidate)) {
                return observedList.indexOf(candidate);
            }
        }
        return -1;
    }

    public boolean isChannelFavorite(ChannelItem channelItem) {
        // Through getChannelItemByID's fallback, an unknown id checks the first channel's favorite
        // position instead. A position of -1 means not a favorite.
        return getChannelItemByID(channelItem.getId()).getFavoritePosition() > -1;
    }

    protected boolean areChannelsEqual(ChannelItem first, ChannelItem second) {
        return first.getId().equals(second.getId());
    }

    /**
     * Returns the index of the channel whose number is nearest to position, and stops at an exact
     * match. For numbers [2, 5, 9] and position 7 the distances are 5, 2, 2; the strict < keeps
     * the first, so the result is 1. An empty list gives 0.
     */
    public int getListPositionFromChannelPosition(int position, List<ChannelItem> channelsList) {
        int smallestDistance = Integer.MAX_VALUE;
        int closestIndex = 0;
        for (int index = 0; index < channelsList.size(); index++) {
            int distance = Math.abs(position - channelsList.get(index).getChannelNumber().intValue());
            if (distance == 0) {
                return index;
            }
            if (distance < smallestDistance) {
                smallestDistance = distance;
                closestIndex = index;
            }
        }
        return closestIndex;
    }

    /**
     * Returns a 1-based index within the category's channels. Hidden channels before the match
     * still count, and 0 means no visible channel has that number.
     */
    public int getChannelPositionByCategory(long categoryId, int channelNumber) {
        List<ChannelItem> channelsByCategory = getChannelsByCategory(categoryId);
        for (ChannelItem channelItem : channelsByCategory) {
            if (channelItem.getChannelNumber().intValue() == channelNumber && channelItem.isVisible()) {
                return channelsByCategory.indexOf(channelItem) + 1;
            }
        }
        return 0;
    }

    /**
     * Indexes the full channelsList rather than the visible list used by
     * currentSelectedChannelIndex; an out-of-range index yields category 0.
     */
    public long getChannelCategoryId(int selectedChannelIndex) {
        return (selectedChannelIndex < 0 || selectedChannelIndex >= this.channelsList.size()) ? 0 : this.channelsList.get(selectedChannelIndex).getCategory();
    }

    /**
     * Collects the visible channel numbers of the category in list order and takes the last one
     * not above channelNumber. For [3, 5, 9] and 7 that is 5, so the result is index 1.
     */
    public int getApproximateIndex(int channelNumber, long categoryId) {
        ArrayList channelNumbers = new ArrayList();
        for (ChannelItem channelItem : getChannelsByCategory(categoryId)) {
            if (channelItem.isVisible()) {
                channelNumbers.add(channelItem.getChannelNumber());
            }
        }
        int closestNumber = 0;
        Iterator it = channelNumbers.iterator();
        while (it.hasNext()) {
            int number = ((Integer) it.next()).intValue();
            if (number <= channelNumber) {
                closestNumber = number;
            }
        }
        // If every number exceeds channelNumber, closestNumber stays 0 and indexOf returns -1,
        // unless a visible channel is numbered 0.
        return channelNumbers.indexOf(Integer.valueOf(closestNumber));
    }

    /**
     * On no match this falls back to the first element of the list rather than null; null is
     * returned only for an empty list.
     */
    public ChannelItem getChannelItemByID(String channelID, Boolean isFavorite, List<ChannelItem> observedList) {
        for (ChannelItem channelItem : observedList) {
            if (channelItem.getId().equals(channelID) && additionalFavoriteCheck(channelItem, isFavorite)) {
                return channelItem;
            }
        }
        return observedList.isEmpty() ? null : observedList.get(0);
    }

    /**
     * Same fallback as above, over channelsList: an unknown id returns the first channel.
     */
    public ChannelItem getChannelItemByID(String channelID) {
        for (ChannelItem channelItem : this.channelsList) {
            if (channelItem.getId().equals(channelID)) {
                return channelItem;
            }
        }
        return this.channelsList.isEmpty() ? null : this.channelsList.get(0);
    }

    public String getVodToLoadChannelID() {
        return this.vodToLoadChannelID;
    }

    public void setVodToLoadChannelID(String vodToLoadChannelID) {
        this.vodToLoadChannelID = vodToLoadChannelID;
    }

    public int getCurrentSelectedChannelIndex() {
        return this.currentSelectedChannelIndex;
    }

    /**
     * Returns null when the stored index is outside the visible list, for example after channels
     * were hidden or while the list is empty.
     */
    public ChannelItem getCurrentChannel() {
        ArrayList allVisibleChannels = getAllVisibleChannels();
        int index = this.currentSelectedChannelIndex;
        if (index < 0 || index >= allVisibleChannels.size()) {
            return null;
        }
        return (ChannelItem) allVisibleChannels.get(this.currentSelectedChannelIndex);
    }

    public int getLastPlayedChannelIndex() {
        return this.lastPlayedChannelIndex;
    }

    /**
     * Each call shifts the old current index into lastPlayedChannelIndex, so setting the same
     * value twice leaves both fields equal.
     */
    public void setCurrentSelectedChannelIndex(int currentSelectedChannelIndex) {
        this.lastPlayedChannelIndex = this.currentSelectedChannelIndex;
        this.currentSelectedChannelIndex = currentSelectedChannelIndex;
    }

    public ArrayList<ChannelItem> getChannelsList() {
        return this.channelsList;
    }

    /**
     * Builds a fresh snapshot pairing each channel's info with its settings, in the order the
     * settings are saved.
     */
    public ArrayList<DeviceSettingsChannelItem> getDeviceSettingsChannelList(boolean isAutoStreamOn) {
        if (this.channelsList == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        Iterator<ChannelItem> it = this.channelsList.iterator();
        while (it.hasNext()) {
            ChannelItem item = it.next();
            DeviceSettingsChannel deviceSettingsChannelFromChannel = DeviceSettingsChannel.getDeviceSettingsChannelFromChannel(item, isAutoStreamOn);
            // Temporarily unlocked channels are saved as locked
            boolean locked = isTemporaryUnlocked(item.getId()) ? true : item.isLocked().booleanValue();
            // Settings carry visibility, the lock flag (forced on for temporary unlocks),
            // time-shift permission, channel number and favorite position.
            ChannelSettings channelSettings = new ChannelSettings(item.isVisible(), Boolean.valueOf(locked), item.isTimeShiftAllowed(), item.getChannelNumber(), Integer.valueOf(item.getFavoritePosition()));
            arrayList.add(new DeviceSettingsChannelItem(deviceSettingsChannelFromChannel, channelSettings));
        }
        return arrayList;
    }

    public ArrayList<ChannelItem> getChannelList() {
        return this.channelsList;
    }

    /**
     * Replaces the contents but keeps the same map object.
     */
    public void onCategoriesReceived(Map<String, ChannelCategoryWrapper> categories) {
        this.categories.clear();
        this.categories.putAll(categories);
    }

    public List<ChannelCategoryWrapper> getCategories() {
        ArrayList<ChannelCategoryWrapper> arrayList = new ArrayList<>();
        arrayList.addAll(this.categories.values());
        if (!arrayList.isEmpty()) {
            // Sorts by numeric id, so "10" and "2" come out as 2 then 10, not in string order. A
            // non-numeric id makes parseInt throw NumberFormatException.
            Collections.sort(arrayList, (first, second) -> Integer.parseInt(first.getCategoryId()) - Integer.parseInt(second.getCategoryId()));
        }
        return arrayList;
    }

    public ChannelItem getChannel() {
        return this.channel;
    }

    public void setChannel(ChannelItem channelItem) {
        this.channel = channelItem;
    }

    public void setOnNewChannelsListener(HasNewChannelsListener hasNewChannelsListener) {
        this.newChannelsListener = hasNewChannelsListener;
    }

    /**
     * Without saved device items the list is rebuilt from backend defaults; otherwise saved items
     * are merged with backend data. The settings map argument is not read here.
     */
    public void updateChannelSettings(ArrayList<Channel> backEndChannelList, Map<String, ChannelSettings> userSavedChannelSettingsMap, List<DeviceSettingsChannelItem> userSavedDeviceChannelList) {
        if (userSavedDeviceChannelList == null || userSavedDeviceChannelList.isEmpty()) {
            fillChannelListWithDefaultSettings(backEndChannelList);
        } else {
            updateDeviceChannelItemList(backEndChannelList, userSavedDeviceChannelList);
        }
    }

    /**
     * Fetches the backend channel list and, on success, resets everything to defaults, saves to
     * the server and then erases the app's local data. A failed fetch does nothing.
     */
    public void restoreAllSettings(final Context context) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            public void success(ChannelsResponse channelsResponse) {
                ArrayList arrayList = new ArrayList(channelsResponse.getData().values());
                // An empty backend response skips every reset, including the server save and the
                // data wipe.
                if (!arrayList.isEmpty()) {
                    BaseChannelController.this.fillChannelListWithDefaultSettings(arrayList);
                    // Runs after the list has been rebuilt; setDefaultPin is itself asynchronous
                    // and applies the pin to whatever list exists when its reply arrives.
                    EPGController.getInstance().resetEpgPreffs();
                    BaseChannelController.this.setDefaultPin();
                    BaseChannelController.this.defaultSubsAudioVideo();
                    BaseChannelController.this.setUnlockChannelPeriod(300000L);
                    BaseChannelController.this.clockInMenu();
                    // The wipe happens only after the server save succeeds; a failed save leaves
                    // local data as it is.
                    SettingsHelper.saveSettingsOnServer(new ARestService.WrapperCallback<Void>() {
                        public void failure(Call<Void> call, Throwable th) {
                        }

                        // clearApplicationUserData erases the app's local data, including the
                        // stored temporary unlock map and preferences.
                        public void success(Void response) {
                            ((ActivityManager) context.getSystemService("activity")).clearApplicationUserData();
                        }
                    });
                }
            }

            public void failure(Call<ChannelsResponse> call, Throwable th) {
            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * Resets global settings without fetching channels: the pin (asynchronously), the unlock
     * period, the clock, a fixed timezone ID in app preferences, and the subtitle, audio and video
     * defaults.
     */
    public void restoreGlobalSettings() {
        setDefaultPin();
        setUnlockChannelPeriod(300000L);
        clockInMenu();
        SharedPreferencesHelper.getAppPrefs().edit().putString("current_timezone", "Europe/Sofia").apply();
        defaultSubsAudioVideo();
    }

    /**
     * The id selects what is reset: 10 resets subtitles, 11 resets audio, and any other value
     * resets video. A null id throws when unboxed inside the callback.
     */
    public void restoreIndividualSettings(final Long id) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            public void success(ChannelsResponse channelsResponse) {
                List<Channel> updatedChannelList = BaseChannelController.this.getUpdatedChannelList(new ArrayList(channelsResponse.getData().values()));
                if (id.longValue() == 10) {
                    BaseChannelController.this.changeChannelSubs(updatedChannelList);
                } else if (id.longValue() == 11) {
                    BaseChannelController.this.changeChannelAudio(updatedChannelList);
                } else {
                    BaseChannelController.this.changeChannelVideo();
                }
                // Listeners are told about the change before the global and channel settings are
                // sent to the server.
                EventBus.getDefault().post(new DefaultSettingsChangedEvent());
                MHApi.getInstance().saveGlobalSettings(BaseChannelController.this.defaultSettings);
                SettingsHelper.saveSettingsOnServer();
            }

            public void failure(Call<ChannelsResponse> call, Throwable th) {
            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * Copies backend subtitles onto each matching channel and clears its user-changed flag.
     * Channels missing from the backend list keep their current subtitles.
     */
    private void changeChannelSubs(List<Channel> updatedChannelList) {
        for (Channel channel : updatedChannelList) {
            for (ChannelItem item : this.channelsList) {
                if (channel.getId().equals(item.getId())) {
                    item.setAreSubtitlesChangedByUser(false);
                    item.setSubtitles(channel.getSubtitles());
                }
            }
        }
    }

    /**
     * Same as changeChannelSubs but for the audio track and its user-changed flag.
     */
    private void changeChannelAudio(List<Channel> updatedChannelList) {
        for (Channel channel : updatedChannelList) {
            for (ChannelItem item : this.channelsList) {
                if (channel.getId().equals(item.getId())) {
                    item.setAudioIsChangedByUser(false);
                    item.setAudio(channel.getAudio());
                }
            }
        }
    }

    /**
     * Resets every channel to "auto" resolution; the backend list is not needed for this.
     */
    private void changeChannelVideo() {
        for (ChannelItem item : this.channelsList) {
            item.setVideoIsChanedByUser(false);
            item.setResolution("auto");
        }
    }

    /**
     * The id selects the rebuild: 5 restores backend order and numbering, 6 makes every channel
     * visible, and any other value restores backend lock states. The result is saved to the
     * server.
     */
    public void restoreChannelSettings(final Long id) {
        ARestService.WrapperCallback<ChannelsResponse> callback = new ARestService.WrapperCallback<ChannelsResponse>() {
            public void success(ChannelsResponse channelsResponse) {
                ArrayList arrayList = new ArrayList(channelsResponse.getData().values());
                // Shallow copy, so the branches modify the same ChannelItem objects that other
                // code may still hold.
                ArrayList channelsListCopy = (ArrayList) BaseChannelController.this.channelsList.clone();
                List<Channel> updatedChannelList = BaseChannelController.this.getUpdatedChannelList(arrayList);
                // The list is emptied before rebuilding, and each branch re-adds only the channels
                // it keeps.
                BaseChannelController.this.channelsList.clear();
                if (id.longValue() == 5) {
                    BaseChannelController.this.reorder(updatedChannelList, channelsListCopy);
                } else if (id.longValue() == 6) {
                    BaseChannelController.this.changeVisibility(channelsListCopy);
                } else {
                    BaseChannelController.this.changeLockState(updatedChannelList, channelsListCopy);
                }
                SettingsHelper.saveSettingsOnServer();
            }

            public void failure(Call<ChannelsResponse> call, Throwable th) {
            }
        };
        MHApi.getInstance().getAvailableChannels(callback);
    }

    /**
     * Numbers follow backend order starting at 1. If the backend has [A, B, C] and only A and C
     * exist locally, A gets 1 and C gets 3. Local channels absent from the backend list are
     * dropped.
     */
    private void reorder(List<Channel> updatedChannelList, ArrayList<ChannelItem> channelsListCopy) {
        int channelNumber = 1;
        for (Channel channel : updatedChannelList) {
            for (ChannelItem item : channelsListCopy) {
                if (channel.getId().equals(item.getId())) {
                    item.setChannelNumber(channelNumber);
                    this.channelsList.add(item);
                }
            }
            // The counter advances for every backend channel, matched or not, which is what leaves
            // gaps in the numbers.
            channelNumber++;
        }
    }

    /**
     * Keeps every channel in its current order and only sets it visible.
     */
    private void changeVisibility(ArrayList<ChannelItem> channelsListCopy) {
        Iterator<ChannelItem> it = channelsListCopy.iterator();
        while (it.hasNext()) {
            ChannelItem item = it.next();
            item.setVisible(true);
            this.channelsList.add(item);
        }
    }

    /**
     * Keeps local order but drops channels the backend list does not contain; each kept channel
     * takes the backend lock flag.
     */
    private void changeLockState(List<Channel> updatedChannelList, ArrayList<ChannelItem> channelsListCopy) {
        for (ChannelItem item : channelsListCopy) {
            for (Channel channel : updatedChannelList) {
                if (channel.getId().equals(item.getId())) {
                    item.setLocked(channel.isLocked());
                    this.channelsList.add(item);
                }
            }
        }
    }

    /**
     * Asynchronous: fetches the account's default pin, applies it to every channel in memory and
     * saves it back as the global pin. Failures are ignored.
     */
    private void setDefaultPin() {
        MHApi.getInstance().getUserPin(new ARestService.WrapperCallback<ChannelDefaultPinWrapper>() {
            public void success(ChannelDefaultPinWrapper channelDefaultPinWrapper) {
                String defaultPin = channelDefaultPinWrapper.getData().getDefaultPin();
                BaseChannelController.this.updateGlobalChannelPin(defaultPin);
                MHApi.getInstance().saveUserPin(new GlobalChannelSettings(defaultPin));
            }

            public void failure(Call<ChannelDefaultPinWrapper> call, Throwable th) {
            }
        });
    }

    /**
     * Sets subtitles, audio and video to the same "und" value and saves the global settings to the
     * server at once.
     */
    private void defaultSubsAudioVideo() {
        this.defaultSettings.setAudio("und");
        this.defaultSettings.setVideo("und");
        this.defaultSettings.setSubtitles("und");
        MHApi.getInstance().saveGlobalSettings(this.defaultSettings);
    }

    /**
     * Turns off the always-on clock and posts HandleClockEvent(0) so subscribers update the clock
     * display.
     */
    private void clockInMenu() {
        this.isClockAlwaysOn = false;
        EventBus.getDefault().post(new HandleClockEvent(0));
    }

    /**
     * Rebuilds channelsList from backend data alone, numbering each channel by its position modulo
     * 100000 and sorting by that number.
     */
    private void fillChannelListWithDefaultSettings(List<Channel> channelList) {
        int channelNumber = -1;
        // A null or empty input leaves the current list untouched rather than clearing it.
        if (channelList != null && !channelList.isEmpty()) {
            this.channelsList.clear();
            List<Channel> updatedChannelList = getUpdatedChannelList(channelList);
            ArrayList<ChannelItem> arrayList = new ArrayList<>();
            for (Channel channel : updatedChannelList) {
                // If reading the position throws, for example on a null position, channelNumber
                // stays -1 and the channel is skipped.
                try {
                    // Strip the paid-channel offset from the position
                    channelNumber = channel.getPosition().intValue() % 100000;
                } catch (Exception unused) {
                }
                if (channelNumber != -1) {
                    ChannelItem channelItem = new ChannelItem(channel, channelNumber);
                    // The "auto" resolution is set on the backend channel after the item has been
                    // built from it.
                    channel.setChannelResolution("auto");
                    arrayList.add(channelItem);
                    // Reset so a later channel whose position fails to read is skipped instead of
                    // reusing this number.
                    channelNumber = -1;
                }
            }
            // The sort is stable, so channels with equal numbers keep backend order.
            Collections.sort(arrayList, (first, second) -> Integer.compare(first.getChannelNumber(), second.getChannelNumber()));
            this.channelsList.addAll(arrayList);
        }
    }

    /**
     * Merges saved device items with the current backend list. Each backend channel either keeps
     * its saved settings or becomes a new default item, and channels no longer on the backend drop
     * out.
     */
    private void updateDeviceChannelItemList(List<Channel> backEndChannelList, List<DeviceSettingsChannelItem> userSavedDeviceChannelList) {
        List<Channel> updatedChannelList = getUpdatedChannelList(backEndChannelList);
        ArrayList savedChannelItems = new ArrayList();
        ArrayList newChannelItems = new ArrayList();
        int channelNumber = -1;
        for (Channel channel : updatedChannelList) {
            try {
                // Same modulo reduction and failure handling as in
                // fillChannelListWithDefaultSettings.
                channelNumber = channel.getPosition().intValue() % 100000;
            } catch (Exception unused) {
            }
            if (channelNumber != -1) {
                Iterator<DeviceSettingsChannelItem> it = userSavedDeviceChannelList.iterator();
                boolean isNew = true;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    DeviceSettingsChannelItem savedItem = it.next();
                    if (channel.getId().equals(savedItem.getChannelInfo().getId())) {
                        isNew = false;
                        // Saved and backend channel data are combined, and the saved settings are
                        // reused for the new item.
                        Channel updatedChannel = Channel.Companion.update(savedItem.getChannelInfo(), channel);
                        ChannelSettings channelSettings = savedItem.getChannelSettings();
                        // The backend position always overrides the saved channel number, so saved
                        // numbering does not survive this merge.
                        channelSettings.setChannelNumber(channelNumber);
                        ChannelItem channelItem = new ChannelItem(updatedChannel, channelSettings);
                        // The user-changed flags are copied from the saved channel info onto the
                        // new item.
                        channelItem.setAudioIsChangedByUser(savedItem.getChannelInfo().getAudioIsChangedByUser());
                        channelItem.setAreSubtitlesChangedByUser(savedItem.getChannelInfo().getSubtitlesAreChangedByUser());
                        channelItem.setVideoIsChanedByUser(savedItem.getChannelInfo().getResolutionIsChangedByUser());
                        savedChannelItems.add(channelItem);
                        break;
                    }
                }
                // A new channel gets "auto" resolution, and the listener fires once per new
                // channel, so three new channels mean three calls.
                if (isNew) {
                    channel.setChannelResolution("auto");
                    newChannelItems.add(new ChannelItem(channel, channelNumber));
                    HasNewChannelsListener hasNewChannelsListener = this.newChannelsListener;
                    if (hasNewChannelsListener != null) {
                        hasNewChannelsListener.onNewChannels();
                    }
                }
                // Reset so the next channel's position must be read successfully before it is
                // used.
                channelNumber = -1;
            }
        }
        // Saved items whose channel no longer appears in the backend list never reach
        // savedChannelItems, so they are dropped here.
        fillChannelList(savedChannelItems, newChannelItems);
    }

    /**
     * Saved items are placed before new ones and the sort is stable, so on equal numbers the saved
     * channel comes first.
     */
    private void fillChannelList(ArrayList<ChannelItem> channelItemList, List<ChannelItem> addedFromBackendNewChannels) {
        ArrayList<ChannelItem> mergedList = new ArrayList<>(channelItemList);
        mergedList.addAll(addedFromBackendNewChannels);
        Collections.sort(mergedList, (first, second) -> Integer.compare(first.getChannelNumber(), second.getChannelNumber()));
        // Cleared in place so the shared list reference stays valid.
        this.channelsList.clear();
        this.channelsList.addAll(mergedList);
    }

    private void addNewChannelsFromBackend(List<ChannelItem> addedFromBackendNewChannelsList) {
        if (addedFromBackendNewChannelsList != null && !addedFromBackendNewChannelsList.isEmpty()) {
            List<ChannelItem> sortedChannelItems = getSortedChannelItems();
            for (ChannelItem newItem : addedFromBackendNewChannelsList) {
                int position = newItem.getPosition().intValue();
                int lastIndex = sortedChannelItems.size() - 1;
                ChannelItem closestItem = null;
                int findClosestSmallerWithPositionItem = findClosestSmallerWithPositionItem(sortedChannelItems, position, 0, lastIndex);
                int insertIndex = 0;
                if (findClosestSmallerWithPositionItem >= 0) {
                    closestItem = sortedChannelItems.get(findClosestSmallerWithPositionItem);
                    insertIndex = this.channelsList.indexOf(closestItem) + 1;
                }
                this.channelsList.add(insertIndex, newItem);
                updateChannelNumbersWithStartPositionAt(insertIndex);
                sortedChannelItems = getSortedChannelItems();
            }
        }
    }

    private List<ChannelItem> getSortedChannelItems() {
        ArrayList<ChannelItem> arrayList = new ArrayList<>(this.channelsList);
        Collections.sort(arrayList, (first, second) -> Integer.compare(first.getPosition().intValue(), second.getPosition().intValue()));
        return arrayList;
    }

    private void updateChannelNumbersWithStartPositionAt(int newPosition) {
        while (newPosition < this.channelsList.size()) {
            ChannelItem channelItem = this.channelsList.get(newPosition);
            newPosition++;
            channelItem.setChannelNumber(newPosition);
        }
    }

    // Binary search for the index of the item with the closest smaller position
    private int findClosestSmallerWithPositionItem(List<ChannelItem> sortedList, int newAddedChannelItemPosition, int start, int end) {
        if (end < start) {
            return 0;
        }
        int halfLength = (end - start) / 2;
        if (halfLength == 0) {
            if (sortedList.get(end).getPosition().intValue() < newAddedChannelItemPosition) {
                return end;
            }
            if (sortedList.get(start).getPosition().intValue() < newAddedChannelItemPosition) {
                return start;
            }
            if (sortedList.get(start).getPosition().intValue() > newAddedChannelItemPosition) {
                return -1;
            }
        }
        int middle = halfLength + start;
        int middlePosition = sortedList.get(middle).getPosition().intValue();
        if (middlePosition > newAddedChannelItemPosition) {
            return findClosestSmallerWithPositionItem(sortedList, newAddedChannelItemPosition, start, middle);
        }
        if (middlePosition < newAddedChannelItemPosition) {
            return findClosestSmallerWithPositionItem(sortedList, newAddedChannelItemPosition, middle, end);
        }
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("channel_position", String.valueOf(newAddedChannelItemPosition));
        AnalyticsManager.INSTANCE.trackDebugEvent("duplicated_channel_position", hashMap);
        return this.channelsList.size() - 1;
    }

    /**
     * Sorts the shared list in place by channel number.
     */
    public void sortChannelList() {
        Collections.sort(this.channelsList, (first, second) -> first.getChannelNumber().intValue() - second.getChannelNumber().intValue());
    }

    /**
     * Builds the HLS playlist URL; startTime is concatenated, so a null value appears as the text
     * "null".
     */
    public String liveChannelForID(String channelID, Long startTime) {
        return MHApi.getBaseUrl() + "playlists/" + channelID + "/playlist.m3u8?begin=" + startTime + "&notoken=1";
    }

    /**
     * Adds the end parameter to the same playlist URL to bound the recording.
     */
    public String getVODForID(String id, Long startTime, Long stopTime) {
        return liveChannelForID(id, startTime) + "&end=" + stopTime;
    }

    public String getThumbForVod(String channelID, Long startTime) {
        // The thumbnail is taken 240 units after the start, e.g. start 1000 gives 1240. An empty
        // string is returned while the programme has not started yet by server time in seconds.
        long thumbTime = startTime.longValue() + 240;
        if (ServerTimeHelper.getCurrentTimeInSecconds() < startTime.longValue()) {
            return "";
        }
        return MHApi.getBaseUrl() + "tumblrs/" + channelID + "/" + thumbTime;
    }

    /**
     * Same as getThumbForVod but with a caller-supplied offset instead of 240.
     */
    public String getThumbWithOffset(String channelID, Long startTime, long offset) {
        long thumbTime = startTime.longValue() + offset;
        if (ServerTimeHelper.getCurrentTimeInSecconds() < startTime.longValue()) {
            return "";
        }
        return MHApi.getBaseUrl() + "tumblrs/" + channelID + "/" + thumbTime;
    }

    /**
     * Uses the frame 10 units before currentTime.
     */
    public String getThumbForLive(String channelID, Long currentTime) {
        return MHApi.getBaseUrl() + "tumblrs/" + channelID + "/" + (currentTime.longValue() - 10);
    }

    /**
     * The index is into visible channels, matching currentSelectedChannelIndex; null when out of
     * range.
     */
    public ChannelItem getChannelByIndex(int index) {
        List<ChannelItem> allVisibleChannels = getAllVisibleChannels();
        if (index < 0 || index >= allVisibleChannels.size()) {
            return null;
        }
        return allVisibleChannels.get(index);
    }

    /**
     * Collects names of channels that are locked or hidden: !(!locked && visible) is locked ||
     * !visible.
     */
    public ArrayList<String> getAllLockedInvisibleChannelsNames() {
        ArrayList<String> arrayList = new ArrayList<>();
        for (ChannelItem item : getChannelsList()) {
            if (!(!item.isLocked() && item.isVisible())) {
                arrayList.add(item.getName());
            }
        }
        return arrayList;
    }

    /**
     * Returns a new list on each call; the ChannelItem objects inside are shared with
     * channelsList.
     */
    public ArrayList<ChannelItem> getAllVisibleChannels() {
        ArrayList<ChannelItem> arrayList = new ArrayList<>();
        for (ChannelItem item : getChannelsList()) {
            if (item.isVisible()) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    /**
     * Subclasses may override this; here the menu shows all visible channels.
     */
    public List<ChannelItem> getChannelsForChannelMenu() {
        return getAllVisibleChannels();
    }

    /**
     * Includes hidden channels; callers such as getApproximateIndex filter visibility themselves.
     */
    public List<ChannelItem> getChannelsByCategory(long category) {
        ArrayList arrayList = new ArrayList();
        for (ChannelItem item : this.channelsList) {
            if (item.getCategory().longValue() == category) {
                arrayList.add(item);
            }
        }
        return arrayList;
    }

    /**
     * Unlike getChannelItemByID, returns null for an unknown id instead of falling back to the
     * first channel.
     */
    public ChannelItem getChannelById(String id) {
        for (ChannelItem item : this.channelsList) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reports the stored lock flag only; a temporary unlock does not change it. Returns false for
     * an unknown id.
     */
    public boolean getChannelItemLockedState(String channelId) {
        for (ChannelItem item : this.channelsList) {
            if (item.getId().equals(channelId)) {
                return item.isLocked();
            }
        }
        return false;
    }

    /**
     * Returns false for an unknown id, the same as for a hidden channel.
     */
    public boolean getChannelItemVisibleState(String channelId) {
        for (ChannelItem item : this.channelsList) {
            if (item.getId().equals(channelId)) {
                return item.isVisible();
            }
        }
        return false;
    }

    /**
     * A channel unlocked at time 1,000,000 with period 300,000 stays unlocked while the current
     * time is below 1,300,000. Null map, null id or no entry all count as locked.
     */
    public boolean isTemporaryUnlocked(String channelId) {
        Long unlockTime;
        Map<String, Long> map = this.temporaryUnlockedChannels;
        if (map == null || channelId == null || (unlockTime = (Long) map.get(channelId)) == null) {
            return false;
        }
        return Long.valueOf(unlockTime.longValue() + getUnlockChannelPeriod().longValue()).longValue() > ServerTimeHelper.getCurrentTime();
    }

    /**
     * Keeps EPG entries whose channel exists, is visible and is not permanently locked; temporary
     * unlocks do not make their shows appear here.
     */
    public List<EPG> getVisibleAndUnlockedChannelsShows(List<EPG> epgList) {
        ArrayList arrayList = new ArrayList();
        for (EPG epg : epgList) {
            ChannelItem channelById = getChannelById(epg.getChan_id());
            if (channelById != null && channelById.isVisible() && !channelById.isLocked()) {
                arrayList.add(epg);
            }
        }
        return arrayList;
    }

    /**
     * Falls back to the default whenever the field was set to null.
     */
    public Long getUnlockChannelPeriod() {
        Long period = this.unlockChannelPeriod;
        return period != null ? period : Long.valueOf(DEFAULT_TEMPORARY_UNLOCK_PERIOD);
    }

    public boolean getIsClockAlwaysOn() {
        return this.isClockAlwaysOn;
    }

    public void setIsClockAlwaysOn(boolean isClockAlwaysOn) {
        this.isClockAlwaysOn = isClockAlwaysOn;
    }

    /**
     * Clears the stored lock flag on every channel and saves to the server; the temporary unlock
     * map is left as is.
     */
    public void unlockAllChannels() {
        for (ChannelItem channelItem : this.channelsList) {
            channelItem.setLocked(false);
        }
        SettingsHelper.saveSettingsOnServer();
    }

    /**
     * Finds the pin of the given channel and temporarily unlocks every locked channel that uses
     * the same pin, then persists the map once after the loop.
     */
    public void temporaryUnlockChannelsWithSamePin(String id) {
        String lockedPin = this.channelsList.get(getChannelIndexByID(id)).getLockedPin();
        for (ChannelItem item : this.channelsList) {
            if (item.getLockedPin().equals(lockedPin) && item.isLocked()) {
                temporaryUnlockChannel(item.getId());
            }
        }
        saveTempUnlockedChannelMapToPreffs();
    }

    /**
     * Stores the current server time, overwriting any earlier entry, which restarts the window. It
     * does not persist on its own, so callers must save the map afterwards.
     */
    public void temporaryUnlockChannel(String channelId) {
        this.temporaryUnlockedChannels.put(channelId, ServerTimeHelper.getCurrentTime());
    }

    /**
     * Changes the pins in memory only; setDefaultPin saves the pin to the server separately.
     */
    public void updateGlobalChannelPin(String newPin) {
        for (ChannelItem item : this.channelsList) {
            item.setLockedPin(newPin);
        }
    }

    /**
     * Subclasses can override this to open a different channel list screen.
     */
    public Class<?> getChannelListActivity() {
        return ChannelsMenuActivity.class;
    }

    /**
     * An empty stored string keeps the initial empty map. Otherwise the parsed map replaces it and
     * expired entries are pruned.
     */
    private void getTempUnlockChannelsMapFromPreffs() {
        Gson gson = new Gson();
        String string = SharedPreferencesHelper.getAppPrefs().getString(_TEMP_UNLOCK_KEY, "");
        if (!string.isEmpty()) {
            this.temporaryUnlockedChannels = (Map) gson.fromJson(string, new TypeToken<HashMap<String, Long>>() {
            }.getType());
            cleanTemporaryUnlockList();
        }
    }

    /**
     * Writes the whole map as JSON, expired entries included, unless the current period equals the
     * session unlock time.
     */
    private void saveTempUnlockedChannelMapToPreffs() {
        // An unlock period of one day is not persisted
        if (getUnlockChannelPeriod().longValue() != SettingsUnlockOptionsViewKt.SESSION_UNLOCK_TIME_MILIS) {
            SharedPreferencesHelper.getAppPrefs().edit().putString(_TEMP_UNLOCK_KEY, new Gson().toJson((Object) this.temporaryUnlockedChannels)).apply();
        }
    }

    /**
     * Builds a map of the entries whose unlock time plus the period is still in the future and
     * swaps it in, so expired channels are forgotten.
     */
    private void cleanTemporaryUnlockList() {
        HashMap<String, Long> stillUnlocked = new HashMap<>();
        for (String channelId : this.temporaryUnlockedChannels.keySet()) {
            if (Long.valueOf(this.temporaryUnlockedChannels.get(channelId).longValue() + this.unlockChannelPeriod.longValue()).longValue() > ServerTimeHelper.getCurrentTime()) {
                stillUnlocked.put(channelId, this.temporaryUnlockedChannels.get(channelId));
            }
        }
        this.temporaryUnlockedChannels = stillUnlocked;
    }

    /**
     * Removes the channel's entry, so it counts as locked again at once, then persists the map
     * under the same period check.
     */
    public void removeUnlockedChannelListEntry(ChannelItem channelItem) {
        this.temporaryUnlockedChannels.remove(channelItem.getId());
        saveTempUnlockedChannelMapToPreffs();
    }
}
