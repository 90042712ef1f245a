/*
 * Holds the user's settings in a shape Gson can serialize, with JSON keys fixed by the
 * SerializedName annotations: password, language code, per-channel preferences, EPG favourites,
 * device channel list, unlock period and the clock flag. An instance is built from a SavedSettings
 * or Settings record, from a password and language alone, or empty for Gson to fill. Afterwards
 * only the password, language code and device channel list have setters.
 */
package com.brivofen.android.ottplayer.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.backend.rest.model.SavedSettings;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class SettingsWrapper {

    /**
     * The SerializedName values are the JSON keys. Changing one means JSON written under the old
     * key no longer maps onto this field, while the Java field names can change freely.
     */
    @SerializedName("password")
    private String password;

    @SerializedName("languageCode")
    private String languageCode;

    @SerializedName("savedChannelPreffs")
    private Map<String, ChannelSettings> savedChannelPreffs;

    @SerializedName("epgPreffs")
    private List<EpgFavoriteInfo> epgPreffs;

    @SerializedName("savedDeviceSettingsItemList")
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    @SerializedName("unlockChannelPeriod")
    private Long unlockChannelPeriod;

    @SerializedName("isClockAlwaysOn")
    private boolean isClockAlwaysOn;



    /**
     * Copies every field from the SavedSettings record, including the clock flag.
     */
    public SettingsWrapper(SavedSettings savedSettings) {
        this.password = savedSettings.getPassword();
        this.languageCode = savedSettings.getLanguageCode();
        this.savedChannelPreffs = savedSettings.getSavedChannelPreffs();
        this.epgPreffs = savedSettings.getEpgPreffs();
        this.savedDeviceSettingsItemList = savedSettings.getSavedDeviceSettingsItemList();
        this.unlockChannelPeriod = savedSettings.getUnlockChannelPeriod();
        this.isClockAlwaysOn = savedSettings.getIsClockAlwaysOn();
    }

    /**
     * Copies the same fields as the SavedSettings constructor except the clock flag, which stays
     * at its default of false.
     */
    public SettingsWrapper(Settings settings) {
        this.password = settings.getPassword();
        this.languageCode = settings.getLanguageCode();
        this.savedChannelPreffs = settings.getSavedChannelPreffs();
        this.epgPreffs = settings.getEpgPreffs();
        this.savedDeviceSettingsItemList = settings.getSavedDeviceSettingsItemList();
        this.unlockChannelPeriod = settings.getUnlockChannelPeriod();
    }

    /**
     * Leaves the channel preference map, both lists and the unlock period null, so callers must
     * null-check those getters.
     */
    public SettingsWrapper(String password, String languageCode) {
        this.password = password;
        this.languageCode = languageCode;
    }

    /**
     * Gson uses a no-argument constructor, when one exists, to create the instance before it fills
     * the fields from JSON.
     */
    public SettingsWrapper() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean getIsClockAlwaysOn(){
        return isClockAlwaysOn;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<EpgFavoriteInfo> getEpgPreffs() {
        return epgPreffs;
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


}
