/*
 * Gson model for the settings payload read back from the server: password, language code,
 * per-channel preferences keyed by string, favourite assets, channel and device-settings lists, an
 * unlock period, a clock flag and the server time. It uses the same JSON keys as Settings, and it
 * also carries channelItemList and server_time. Most fields have getters and setters. serverTime,
 * isClockAlwaysOn and the channel preference map have getters only, so only JSON fills them.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.EpgFavoriteInfo;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class SavedSettings {

    @SerializedName("password")
    private String password;

    @SerializedName("languageCode")
    private String languageCode;
    @SerializedName("channelPreffs")
    private Map<String, ChannelSettings> savedChannelPreffs;
    @SerializedName("channelItemList")
    private List<ChannelItem> savedChannelItemList;
    @SerializedName("favoriteAssets")
    private List<EpgFavoriteInfo> epgPreffs;
    /**
     * This field is boxed, so it stays null when the JSON lacks unlock_channel_period. The
     * primitive isClockAlwaysOn reads false in that case.
     */
    @SerializedName("unlock_channel_period")
    private Long unlockChannelPeriod;
    @SerializedName("is_clock_always_on")
    private boolean isClockAlwaysOn;

    @SerializedName("DeviceSettingsItemList")
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    /**
     * There is no setter, so this value comes only from parsed JSON.
     */
    @SerializedName("server_time")
    private Long serverTime;

    /**
     * Gson calls this constructor, and any key missing from the JSON leaves its field null, or
     * false for the clock flag.
     */
    public SavedSettings() {}

    /**
     * Only the two strings are set here. The lists, the map and the period stay null until their
     * setters are called.
     */
    public SavedSettings(String password, String languageCode) {
        this.password = password;
        this.languageCode = languageCode;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public Long getUnlockChannelPeriod() {
        return unlockChannelPeriod;
    }

    public void setUnlockChannelPeriod(Long unlockChannelPeriod) {
        this.unlockChannelPeriod = unlockChannelPeriod;
    }

    public boolean getIsClockAlwaysOn() {
        return isClockAlwaysOn;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<EpgFavoriteInfo> getEpgPreffs() {
        return epgPreffs;
    }

    public void setEpgPreffs(List<EpgFavoriteInfo> epgPreffs) {
        this.epgPreffs = epgPreffs;
    }

    public List<ChannelItem> getSavedChannelItemList() {
        return savedChannelItemList;
    }

    public void setSavedChannelItemList(List<ChannelItem> savedChannelItemList) {
        this.savedChannelItemList = savedChannelItemList;
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() {
        return savedDeviceSettingsItemList;
    }

    public void setSavedDeviceSettingsItemList(List<DeviceSettingsChannelItem> savedDeviceSettingsItemList) {
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
    }
}
