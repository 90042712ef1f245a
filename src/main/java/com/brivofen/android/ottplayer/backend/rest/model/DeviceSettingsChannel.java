/*
 * Holds one channel's playback choices (audio, subtitles and resolution) together with a flag for
 * each showing whether the user changed it, in the JSON shape of the device settings. The static
 * factory builds an instance from a ChannelItem. Gson and callers otherwise work through the plain
 * getters and setters.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelItem;

public class DeviceSettingsChannel {

    @SerializedName("id")
    private String id;

    @SerializedName("audio")
    private String audio;

    @SerializedName("subtitles")
    private String subtitles;

    @SerializedName("resolution")
    private String resolution;

    @SerializedName("audioIsChangedByUser")
    private boolean audioIsChangedByUser;

    /**
     * The JSON key areSubtitlesChangedByUser differs from the Java field name. The field can be
     * renamed, but this annotation must keep the key or the value will no longer round-trip.
     */
    @SerializedName("areSubtitlesChangedByUser")
    private boolean subtitlesAreChangedByUser;

    @SerializedName("resolutionIsChangedByUser")
    private boolean resolutionIsChangedByUser;



    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public boolean getAudioIsChangedByUser() {
        return audioIsChangedByUser;
    }

    public void setAudioIsChangedByUser(boolean audioIsChanedByUser) {
        this.audioIsChangedByUser = audioIsChanedByUser;
    }

    public boolean getSubtitlesAreChangedByUser() {
        return subtitlesAreChangedByUser;
    }

    public void setSubtitlesAreChangedByUser(boolean subtitlesAreChangedByUser) {
        this.subtitlesAreChangedByUser = subtitlesAreChangedByUser;
    }

    public boolean getResolutionIsChangedByUser() {
        return resolutionIsChangedByUser;
    }

    public void setResolutionIsChangedByUser(boolean resolutionIsChangedByUser) {
        this.resolutionIsChangedByUser = resolutionIsChangedByUser;
    }

    /**
     * Returns null for a null channel. Otherwise it copies the id, audio, subtitles and the three
     * change flags from the channel. When isAutoStreamSet is true, the resolution is replaced by
     * the literal "auto". For example, a channel holding resolution "720" produces "720" with auto
     * off and "auto" with it on.
     */
    public static DeviceSettingsChannel getDeviceSettingsChannelFromChannel(ChannelItem channel, boolean isAutoStreamSet) {

        if (channel == null) return null;

        DeviceSettingsChannel channelTuningInfo = new DeviceSettingsChannel();
        channelTuningInfo.id = channel.getId();
        channelTuningInfo.audio = channel.getAudio();
        channelTuningInfo.subtitles = channel.getSubtitles();
        // Only the value is overridden. The resolution change flag is still copied from the
        // channel below, so it can be true while the resolution reads "auto".
        channelTuningInfo.resolution = isAutoStreamSet ? "auto" : channel.getResolution();
        channelTuningInfo.audioIsChangedByUser = channel.getAudioIsChangedByUser();
        // The channel's video change flag feeds the resolution flag here, because ChannelItem
        // names it differently.
        channelTuningInfo.resolutionIsChangedByUser = channel.getVideoIsChanedByUser();
        channelTuningInfo.subtitlesAreChangedByUser = channel.getAreSubtitlesChangedByUser();
        return channelTuningInfo;
    }


}
