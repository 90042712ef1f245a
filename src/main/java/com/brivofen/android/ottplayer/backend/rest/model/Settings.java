/*
 * Gson model for the settings sent to the server. Its JSON keys are the same ones SavedSettings
 * reads, minus channelItemList and server_time. The single constructor takes every field at once.
 * Afterwards, only the password, language, channel preference map, favourites and device-settings
 * list can be replaced through setters. The unlock period and clock flag stay as constructed.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.EpgFavoriteInfo;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class Settings {

    @SerializedName("password")
    private String password;
    @SerializedName("languageCode")
    private String languageCode;

    @SerializedName("channelPreffs")
    private Map<String, ChannelSettings> savedChannelPreffs;

    @SerializedName("favoriteAssets")
    private List<EpgFavoriteInfo> epgPreffs;

    @SerializedName("DeviceSettingsItemList")
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    /**
     * There is no setter, so the constructor alone decides this value, and null is allowed.
     */
    @SerializedName("unlock_channel_period")
    private Long unlockChannelPeriod;

    /**
     * This is a primitive with no setter, so it always serialises as true or false, never as a
     * missing key.
     */
    @SerializedName("is_clock_always_on")
    private boolean isClockAlwaysOn;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setSavedChannelPreffs(Map<String, ChannelSettings> savedChannelPreffs) {
        this.savedChannelPreffs = savedChannelPreffs;
    }

    /**
     * The map and lists are stored by reference as passed, so later changes by the caller to those
     * collections show up here.
     */
    public Settings(String password, String languageCode, Map<String, ChannelSettings> savedChannelPreffs, List<EpgFavoriteInfo> epgPreffs, List<DeviceSettingsChannelItem> savedDeviceSettingsItemList, Long unlockChannelPeriod, boolean isClockAlwaysOn) {
        this.password = password;
        this.languageCode = languageCode;
        this.savedChannelPreffs = savedChannelPreffs;
        this.epgPreffs = epgPreffs;
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
        this.unlockChannelPeriod = unlockChannelPeriod;
        this.isClockAlwaysOn = isClockAlwaysOn;
    }

    public String getPassword() {
        return password;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() {
        return savedDeviceSettingsItemList;
    }

    public void setSavedDeviceSettingsItemList(List<DeviceSettingsChannelItem> savedDeviceSettingsItemList) {
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
    }

    public Long getUnlockChannelPeriod() {
        return unlockChannelPeriod;
    }

    public List<EpgFavoriteInfo> getEpgPreffs() {
        return epgPreffs;
    }

    public void setEpgPreffs(List<EpgFavoriteInfo> epgPreffs) {
        this.epgPreffs = epgPreffs;
    }
}
