/*
 * Pairs one channel's device-level descriptor with the user's ChannelSettings for that channel,
 * forming one entry of the saved device settings list. Both parts are mutable, and Gson serializes
 * them under the keys channelInfo and channelSettings.
 */
package com.brivofen.android.ottplayer.model.settings;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.model.ChannelSettings;

public class DeviceSettingsChannelItem {

    @SerializedName("channelInfo")
    private DeviceSettingsChannel channelInfo;

    @SerializedName("channelSettings")
    private ChannelSettings channelSettings;

    /**
     * Either argument may be null; nothing here checks them.
     */
    public DeviceSettingsChannelItem(DeviceSettingsChannel channelInfo, ChannelSettings channelSettings) {
        this.channelInfo = channelInfo;
        this.channelSettings = channelSettings;
    }

    public DeviceSettingsChannel getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(DeviceSettingsChannel channelInfo) {
        this.channelInfo = channelInfo;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    public void setChannelSettings(ChannelSettings channelSettings) {
        this.channelSettings = channelSettings;
    }
}
