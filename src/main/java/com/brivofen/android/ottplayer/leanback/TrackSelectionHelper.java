package com.brivofen.android.ottplayer.leanback;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.MimeTypes;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.ArrayList;
import java.util.Locale;

public final class TrackSelectionHelper {
    /**
     * Constant for automatic adaptation track selection.
     */
    public static final int AUTO_ADAPTATION_INDEX = -2;
    /**
     * Constant for disabling track selection.
     */
    public static final int DISABLE_INDEX = -1;

    private static final int TRACK_INDEX_NOT_FOUND = -1;
    public static final String AUTO_TRACK_SELECTION = "auto";
    public static final String UNDETERMINED_TRACK_SELECTION = "und";
    public static final String DISABLED_TRACK_SELECTION = "zxx";
    public static final String ITEMS_LIST = "list";
    private final DefaultTrackSelector selector;
    private final ExoTrackSelection.Factory adaptiveTrackSelectionFactory;

    public String autoResolution = "";
    private MappingTrackSelector.MappedTrackInfo trackInfo;

    private DefaultTrackSelector.SelectionOverride override;
    private boolean isDisabled;
    private boolean[] trackGroupsAdaptive;
    private ChannelItem channel;

    private boolean isAutoAdaptiveOn = false;
    private static final String SUBTITLES_OFF = "off";
    private PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener;

    TrackSelectionHelper(DefaultTrackSelector selector, ExoTrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.selector = selector;
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    void setCurrentChannel(ChannelItem channel) {
        this.channel = channel;
    }

    /**
     * To set which icons should be disabled and which not per renderer type
     */
    SparseBooleanArray getTrackConstantEnableArray(int textRendererIndex, int audioRendererIndex, int videoRendererIndex) {
        SparseBooleanArray array = new SparseBooleanArray();

        array.put(C.TRACK_TYPE_TEXT, isTrackGroupEnabled(C.TRACK_TYPE_TEXT, textRendererIndex));
        array.put(C.TRACK_TYPE_AUDIO, isTrackGroupEnabled(C.TRACK_TYPE_AUDIO, audioRendererIndex));
        array.put(C.TRACK_TYPE_VIDEO, isTrackGroupEnabled(C.TRACK_TYPE_VIDEO, videoRendererIndex));

        return array;
    }

    /**
     * Checks if a Tracks Type should be available for settings menu
     */
    private boolean isTrackGroupEnabled(int type, int rendererIndex) {
        // trackInfo is only set by updateTrackSelections, so this must run after it; a null
        // trackInfo throws here.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackInfo;
        int countOfAvailableTracks = 0;
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);
        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
            TrackGroup group = groups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getFormat(trackIndex);
                // sampleMimeType is dereferenced without a null check, so a text format with no
                // MIME type throws here.
                if (type == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
                    // CEA-608 text format preview not supported by the ExoPlayer library.
                    continue;
                }
                // Video formats with no known width cannot be matched by width or shown as WxH, so
                // they do not count as choices.
                if (type == C.TRACK_TYPE_VIDEO && format.width <= 0) {
                    continue;
                }

                if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                    countOfAvailableTracks++;
                }
            }
        }
        // A text renderer with a single usable track still counts as two because the chooser adds
        // an "off" item, so one real subtitle track is enough to enable the menu.
        if (countOfAvailableTracks > 0 && type == C.TRACK_TYPE_TEXT) {
            countOfAvailableTracks++;
        }
        // Audio and video need at least two handled tracks; a lone choice leaves nothing to switch
        // between.
        return countOfAvailableTracks > 1;
    }

    /**
     * Updates video, audio and subtitle tracks based on the current channel's settings.
     *
     * @param textRendererIndex
     * @param audioRendererIndex
     * @param videoRendererIndex
     */
    void updateTrackSelections(int textRendererIndex, int audioRendererIndex, int videoRendererIndex) {
        if (channel == null)
            return;
        // Refreshed first so the three override steps below and the later chooser see the current
        // mapping.
        trackInfo = selector.getCurrentMappedTrackInfo();

        // Each override step reads the selector parameters afresh and writes them back, so the
        // order only matters where two steps touch the same renderer; here each works on its own
        // index.
        setSubTitleOverride(textRendererIndex);

        setAudioOverride(audioRendererIndex);

        setVideoOverride(videoRendererIndex);

        // false marks an automatic update, as opposed to the true passed after a user choice in
        // the chooser.
        if (onTrackSelectedListener != null) {
            onTrackSelectedListener.onTrackUpdated(false, channel);
        }
    }

    /**
     * Enables the video renderer and either clears the override (auto adaptation)
     * or selects the track matching the priority resolution.
     *
     * @param videoRendererIndex
     */
    private void setVideoOverride(int videoRendererIndex) {
        TrackGroupArray videoRendererGroups = trackInfo.getTrackGroups(videoRendererIndex);
        String resolution = getPriorityVideo();

        boolean isVideoUndetermined = DemoUtil.checkIfVideoIsUndetermined(resolution);
        DefaultTrackSelector.Parameters oldParameters = selector.getParameters();
        DefaultTrackSelector.ParametersBuilder parametersBuilder = oldParameters.buildUpon();

        // The video renderer is always re-enabled, even when no matching override is found below.
        parametersBuilder.setRendererDisabled(videoRendererIndex, false);
        if (isVideoUndetermined) {

            // Clearing the override lets the adaptive selection pick the track; isAutoAdaptiveOn
            // then makes the chooser focus "Auto".
            parametersBuilder.clearSelectionOverride(videoRendererIndex, videoRendererGroups);
            isAutoAdaptiveOn = true;
        } else {
            // Video tracks are matched by width derived from the resolution string.
            resolution = DemoUtil.getWidthStringFromResolution(resolution, null, false);

            // A null width string means the resolution could not be parsed, and the first handled
            // track is taken instead of a label match.
            DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(resolution == null, videoRendererIndex, videoRendererGroups, resolution, C.TRACK_TYPE_VIDEO);

            // With no override the previous video override stays in the parameters, and
            // isAutoAdaptiveOn keeps its old value.
            if (selectionOverride != null) {
                isAutoAdaptiveOn = false;
                parametersBuilder.setSelectionOverride(videoRendererIndex, videoRendererGroups, selectionOverride);
            }
        }

        selector.setParameters(parametersBuilder);
    }

    /**
     * Objects should be checked before calling this is method, to ensure it will work as expected.
     * <p>
     * Returns the default settings' video resolution if it is determined and the user
     * hasn't changed the channel's resolution; otherwise the channel's resolution.
     *
     * @return priority Resolution
     */
    private String getPriorityVideo() {
        String resolution = channel.getResolution();
        if (ChannelController.INSTANCE.getDefaultSettings() == null)
            return resolution;
        // Default settings win only when their value is not "und" and the user has not picked a
        // value on this channel.
        boolean isDefaultResolutionDetermined = !ChannelController.INSTANCE.getDefaultSettings().getVideo().equals(UNDETERMINED_TRACK_SELECTION);
        if (!channel.getVideoIsChanedByUser() && isDefaultResolutionDetermined) {
            // use default resolution from settings
            resolution = ChannelController.INSTANCE.getDefaultSettings().getVideo();
        }
        return resolution;
    }

    /**
     * @param audioRendererIndex
     */
    private void setAudioOverride(int audioRendererIndex) {
        TrackGroupArray audioRendererGroups = trackInfo.getTrackGroups(audioRendererIndex);
        // The audio label comes from getCurrentPlayingAudioName, so it is either a language or id
        // present in the tracks or the first language found, or "AUTO" when no track has one.
        String channelAudio = getCurrentPlayingAudioName(audioRendererIndex);
        boolean isAudioSetToNone = DemoUtil.checkIfAudioIsUndetermined(channel);
        DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(isAudioSetToNone, audioRendererIndex, audioRendererGroups, channelAudio, C.TRACK_TYPE_AUDIO);
        DefaultTrackSelector.Parameters oldParameters = selector.getParameters();
        DefaultTrackSelector.ParametersBuilder parametersBuilder = oldParameters.buildUpon();
        // The renderer is disabled exactly when no override could be built, for example when a
        // track has neither language nor id.
        parametersBuilder.setRendererDisabled(audioRendererIndex, selectionOverride == null);
        if (selectionOverride != null) {
            parametersBuilder.setSelectionOverride(audioRendererIndex, audioRendererGroups, selectionOverride);
        } else {
            parametersBuilder.clearSelectionOverride(audioRendererIndex, audioRendererGroups);
        }
        selector.setParameters(parametersBuilder);
    }

    /**
     * Returns the default settings' audio if it is determined and the user hasn't
     * changed the channel's audio; otherwise the channel's audio, or
     * {@link #DISABLED_TRACK_SELECTION} when it has none.
     *
     * @return priority AudioTrack
     */
    private String getPriorityAudio() {
        String audio = channel != null ? channel.getAudio() : null;

        // A channel without audio is treated as "zxx", which matches no track language.
        audio = audio == null ? DISABLED_TRACK_SELECTION : audio;

        boolean isDefaultAudioDetermined = ChannelController.INSTANCE.getDefaultSettings() != null && !ChannelController.INSTANCE.getDefaultSettings().getAudio().equals(UNDETERMINED_TRACK_SELECTION);
        // channel is dereferenced here even though the line above allows it to be null.
        if (!channel.getAudioIsChangedByUser() && isDefaultAudioDetermined) {
            // use default audio from settings
            audio = ChannelController.INSTANCE.getDefaultSettings().getAudio();
        }
        return audio;
    }

    /**
     * Disables subtitles if they are undetermined or turned off, otherwise
     * selects the track matching the priority subtitles.
     *
     * @param textRendererIndex
     */
    private void setSubTitleOverride(int textRendererIndex) {
        TrackGroupArray subTitleRendererGroups = trackInfo.getTrackGroups(textRendererIndex);
        DefaultTrackSelector.ParametersBuilder parameters = selector.getParameters().buildUpon();
        // Undetermined or "off" subtitles skip the search and go straight to the disable branch
        // below.
        boolean isSubtitleDisabledOrNoneDetermined = DemoUtil.checkIfSubtitlesAreUndetermined(channel) || DemoUtil.checkIfSubtitlesAreTurnedOff(channel);
        if (!isSubtitleDisabledOrNoneDetermined) {
            String subtitle = getPrioritySubs();
            DefaultTrackSelector.SelectionOverride selectionOverride = getSelectionOverride(false, textRendererIndex, subTitleRendererGroups, subtitle, C.TRACK_TYPE_TEXT);

            // With no override the renderer state and previous override are left untouched, and
            // the channel subtitles are not rewritten.
            if (selectionOverride != null) {
                parameters.setRendererDisabled(textRendererIndex, false);
                parameters.setSelectionOverride(textRendererIndex, subTitleRendererGroups, selectionOverride);
                selector.setParameters(parameters);
            }
            return;
        }
        parameters.setRendererDisabled(textRendererIndex, true);
        parameters.clearSelectionOverride(textRendererIndex, subTitleRendererGroups);
        selector.setParameters(parameters);
        // The channel is marked "zxx" so later reads treat subtitles as disabled.
        channel.setSubtitles(DISABLED_TRACK_SELECTION);
    }

    /**
     * Returns the default settings' subtitles if they are determined and the user
     * hasn't changed the channel's subtitles; otherwise the channel's subtitles.
     *
     * @return priority Sub Track
     */
    private String getPrioritySubs() {
        String subtitles = channel.getSubtitles();
        if (ChannelController.INSTANCE.getDefaultSettings() == null)
            return subtitles;
        boolean isDefaultSubtitlesDetermined = !ChannelController.INSTANCE.getDefaultSettings().getSubtitles().equals(UNDETERMINED_TRACK_SELECTION);
        if (!channel.getAreSubtitlesChangedByUser() && isDefaultSubtitlesDetermined) {
            // use default subtitles from settings
            subtitles = ChannelController.INSTANCE.getDefaultSettings().getSubtitles();
        }
        return subtitles;
    }

    /**
     * Finds the track whose label matches the given string, or the first handled track
     * if requested; falls back to the first track of the first group.
     *
     * @param shouldBeDeterminedToBeTheFirstFormat take the first handled track
     * @param rendererIndex
     * @param trackGroups                          , all groups ChannelItem has
     * @param stringToSet                          label to match, e.g. en/ru.
     * @param trackType                            TYPE_AUDIO ,TYPE_TEXT/TYPE_VIDEO
     * @return the selection override, or null if none applies
     */
    private DefaultTrackSelector.SelectionOverride getSelectionOverride(boolean shouldBeDeterminedToBeTheFirstFormat, int rendererIndex,
                                                                       TrackGroupArray trackGroups, String stringToSet, int trackType) {
        // trackIndex -1 marks "nothing found"; groupIndex defaults to 0 for the fallback.
        int groupIndex = 0;
        int trackIndex = -1;
        outerloop:
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);

            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);

                if (trackType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
                    // CEA-608 text format preview not supported by the ExoPlayer library.
                    continue;
                }

                boolean isHandled = trackInfo.getTrackSupport(rendererIndex, i, j) == C.FORMAT_HANDLED;
                // When the first handled track is requested, labels are ignored entirely, so a
                // track without a label can still be chosen.
                if (isHandled && shouldBeDeterminedToBeTheFirstFormat) {
                    groupIndex = i;
                    trackIndex = j;
                    break outerloop;
                }

                String formatLabel = getFormatLabel(trackType, format);
                // A null label means an audio or text track with neither language nor id; the
                // whole search gives up instead of skipping that track.
                if (formatLabel == null) {
                    return null;
                }

                // Video labels are the width as text, so a resolution of 1920x1080 becomes "1920"
                // and matches any track 1920 wide.
                if (isHandled && !TextUtils.isEmpty(formatLabel) && stringToSet.equals(formatLabel)) {
                    groupIndex = i;
                    trackIndex = j;
                    break outerloop;
                }
            }
        }

        // With no match the first track of the first group is used even if it is not handled; with
        // no groups at all no override is returned.
        if (trackIndex == -1 && trackGroups.length > 0) {
            // Could not find any matching determined track, so set text track to the first available one.
            groupIndex = 0;
            trackIndex = 0;
            Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
            // The first track may be CEA-608, which the loop above skipped, so no override is
            // returned for it.
            if (trackType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
                // CEA-608 text format preview not supported by the ExoPlayer library.
                return null;
            }
        }
        if (trackIndex == -1) {
            return null;
        }

        return new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
    }

    /**
     * Marking the value as changed by the user stops the default settings from replacing it in the
     * priority getters.
     */
    private void setUpdateSelection(int trackType, String selection) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO: {
                channel.setAudioIsChangedByUser(true);
                channel.setAudio(selection);
                return;
            }
            case C.TRACK_TYPE_TEXT: {
                channel.setAreSubtitlesChangedByUser(true);
                channel.setSubtitles(selection);
                return;
            }
            case C.TRACK_TYPE_VIDEO: {
                channel.setVideoIsChanedByUser(true);
                channel.setResolution(selection);
            }
        }
    }

    /**
     * @param trackType TYPE_TEXT | TYPE_AUDIO |TYPE_VIDEO.
     * @param format    ExoPlayer track
     * @return track lang a.k.a name
     */
    private String getFormatLabel(int trackType, Format format) {
        String trackName = null;
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT: {

                trackName = format.language != null ? format.language : format.id;
                break;
            }
            case C.TRACK_TYPE_VIDEO: {
                trackName = String.valueOf(format.width);
                break;
            }
        }

        return trackName;
    }

    /**
     * Opens configured tracks based on current CHANNEL object that has user selected tracks or default one
     * and shows chooser fragment on screen
     *
     * @param activity      activity
     * @param rendererIndex index of the renderer whose tracks are shown
     * @param trackType     value to define Track Type. TYPE_TEXT | TYPE_AUDIO |TYPE_VIDEO
     */
    void showChooserFragment(FragmentActivity activity, int rendererIndex, int trackType) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackInfo;
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        trackGroupsAdaptive = new boolean[trackGroups.length];
        for (int i = 0; i < trackGroups.length; i++) {
            // A group counts as adaptive only when a factory exists, the renderer can adapt within
            // it, and it holds more than one track.
            trackGroupsAdaptive[i] =
                    adaptiveTrackSelectionFactory != null
                            && mappedTrackInfo.getAdaptiveSupport(rendererIndex, i, false)
                            != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
                            && trackGroups.get(i).length > 1;
        }
        DefaultTrackSelector.Parameters parameters = selector.getParameters();
        // The current state is kept in fields so the click handler below can change it and write
        // it back.
        isDisabled = parameters.getRendererDisabled(rendererIndex);
        override = parameters.getSelectionOverride(rendererIndex, trackGroups);
        ArrayList<Item> items = getItems(activity, trackType, trackGroups);

        ChannelSettingsChooserFragment trackSelectionFragment =
                new ChannelSettingsChooserFragment();
        trackSelectionFragment.setType(trackType);
        // The listener call happens before handleOnNewTrackSelected, so it sees the channel values
        // but not the new override.
        trackSelectionFragment.setiGuidedActionsClicked(item -> {

            if (onTrackSelectedListener != null ) {
                String selectedTrack = getUpdateSelection(trackGroups, trackType, item.getGroupIndex(), item.getTrackIndex());
                setUpdateSelection(trackType, selectedTrack);
                CustomPlaybackRowPresenter.settingsChanged = true;
                onTrackSelectedListener.onTrackUpdated(true, channel);
            }

            handleOnNewTrackSelected(trackType, rendererIndex, item);

            // Built from the parameters captured when the chooser opened, so changes made to the
            // selector since then are overwritten.
            DefaultTrackSelector.ParametersBuilder parametersBuilder = parameters.buildUpon();

            parametersBuilder.setRendererDisabled(rendererIndex, isDisabled);
            if (override != null) {
                parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, override);
            } else {
                // Clearing all overrides for the renderer, not just for these groups, lets "Auto"
                // and "Off" drop any earlier pick.
                parametersBuilder.clearSelectionOverrides(rendererIndex);
            }
            selector.setParameters(parametersBuilder);
        });
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ITEMS_LIST,items);
        trackSelectionFragment.setArguments(bundle);
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), trackSelectionFragment);
    }

    private String getUpdateSelection(TrackGroupArray trackGroups, int trackType, int groupIndex, int trackIndex) {
        if (groupIndex == DISABLE_INDEX) {
            return DISABLED_TRACK_SELECTION;
        } else if (groupIndex == AUTO_ADAPTATION_INDEX) {
            // The literal "auto" is used when no resolution has been recorded for automatic mode.
            return autoResolution.isEmpty() ? "auto" : autoResolution;
        }
        Format format = trackGroups.get(groupIndex).getFormat(trackIndex);
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO: {
                // Video choices are stored as WxH, the same form the resolution getters compare
                // against.
                return String.format(Locale.US, "%dx%d", format.width, format.height);
            }
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT: {
                return format.language != null ? format.language : format.id;
            }
        }
        return null;
    }

    private void handleOnNewTrackSelected(int trackType, int rendererIndex, Item item) {
        int groupIndex = item.getGroupIndex();
        int trackIndex = item.getTrackIndex();
        if (groupIndex != AUTO_ADAPTATION_INDEX) {
            if (groupIndex != DISABLE_INDEX) {
                isDisabled = false;
                // Leaving auto mode for a specific video track; the override is then set just
                // below.
                if (isAutoAdaptiveOn && trackType == C.TRACK_TYPE_VIDEO) {
                    override = null;
                    isAutoAdaptiveOn = false;
                }
                override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
            } else {
                override = null;
                isDisabled = true;
            }
        } else {
            isDisabled = false;
            isAutoAdaptiveOn = true;
            // switch to AUTO track selection by clearing override for it
            override = null;
        }
    }

    /**
     * Iterates the available track groups to build the chooser items
     * of a specific type for track selection.
     *
     * @param activity    activity
     * @param trackType   value to define Track Type. TYPE_TEXT | TYPE_AUDIO |TYPE_VIDEO
     * @param trackGroups track groups
     * @return chooser items
     */
    private ArrayList<Item> getItems(FragmentActivity activity, int trackType, TrackGroupArray trackGroups) {
        ArrayList<Item> trackItemList = new ArrayList<>();
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO: {
                addAutoItem(activity, trackItemList);
                break;
            }
            case C.TRACK_TYPE_TEXT: {
                addOffItem(activity, trackItemList);
                break;
            }
        }

        // listIndex counts only the items added, so unnamed tracks are numbered 1, 2, … in list
        // order, ignoring the skipped CEA-608 ones.
        int listIndex = 0;
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup group = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getFormat(trackIndex);

                if (trackType == C.TRACK_TYPE_TEXT && format.sampleMimeType.equalsIgnoreCase(MimeTypes.APPLICATION_CEA608)) {
                    // CEA-608 text format preview not supported by the ExoPlayer library.
                    continue;
                }

                Item newItem = getCreatedItem(trackType, groupIndex, trackIndex, format, listIndex);
                if (newItem != null) {
                    trackItemList.add(newItem);
                    listIndex++;
                }
            }
        }
        return trackItemList;
    }

    private void addAutoItem(FragmentActivity activity, ArrayList<Item> trackItemList) {

        // "Auto" is focused when there is no override or auto adaptation is on.
        boolean shouldAutoOptionBeFocused = (override == null || isAutoAdaptiveOn);
        trackItemList.add(0, new Item(activity.getResources().getString(R.string.track_selection_auto), shouldAutoOptionBeFocused, AUTO_ADAPTATION_INDEX, AUTO_ADAPTATION_INDEX));
    }

    private void addOffItem(FragmentActivity activity, ArrayList<Item> trackItemList) {
        boolean shouldOffOptionBeFocused = (override == null);
        // Building the subtitle list sets isDisabled to true, so closing with no override keeps
        // subtitles disabled.
        isDisabled = true;
        trackItemList.add(0, new Item(activity.getResources().getString(R.string.track_selection_off), shouldOffOptionBeFocused, DISABLE_INDEX, DISABLE_INDEX));
    }

    private Item getCreatedItem(int trackType, int groupIndex, int trackIndex, Format format, int listIndex) {
        Item newItem = null;
        String trackName = null;

        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
            case C.TRACK_TYPE_TEXT: {

                if (format.language == null) {
                    int nameResId = trackType == C.TRACK_TYPE_TEXT ?
                            R.string.subtitle_track_unknown_lang_item_name :
                            R.string.audio_track_unknown_lang_item_name;

                    String name = BaseApplication.getAppContext().getResources().getString(nameResId);
                    // The resource string is a format pattern taking the 1-based position, e.g.
                    // the third listed item gets 3.
                    trackName = String.format(name, listIndex + 1);
                } else {
                    trackName = format.language;
                }
                break;
            }
            case C.TRACK_TYPE_VIDEO: {
                trackName = String.format(Locale.US, "%dx%d", format.width, format.height);
                break;
            }
        }

        boolean shouldTrackBeFocused = false;
        // In an adaptive group with auto on, no single track is focused, because the "Auto" item
        // holds focus instead.
        if (!(trackGroupsAdaptive[groupIndex] && isAutoAdaptiveOn)) { // selection determined by user
            shouldTrackBeFocused = override != null && override.groupIndex == groupIndex && override.containsTrack(trackIndex);
        }
        // Tracks that get no name, such as those of an unknown track type, are left out of the
        // list.
        if (!TextUtils.isEmpty(trackName)) {
            newItem = new Item(trackName, shouldTrackBeFocused, groupIndex, trackIndex);
        }

        return newItem;
    }

    public String getCurrentPlayingSubName(int rendererIndex) {
        TrackGroupArray subTitleRendererGroups = trackInfo.getTrackGroups(rendererIndex);
        boolean isChannelTextSet = false;
        String channelText = getPrioritySubs();
        outerloop:
        for (int i = 0; i < subTitleRendererGroups.length; i++) {
            TrackGroup trackGroup = subTitleRendererGroups.get(i);

            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);

                // Tracks are compared by language, falling back to the id; anything else reports
                // subtitles as "off".
                if (channelText.equals(getFormatLabel(C.TRACK_TYPE_TEXT, format))) {
                    isChannelTextSet = true;
                    channelText = getFormatLabel(C.TRACK_TYPE_TEXT, format);
                    break outerloop;
                }
            }
        }
        if (!isChannelTextSet) {
            channelText = SUBTITLES_OFF;
        }
        return channelText;
    }

    public String getCurrentPlayingAudioName(int rendererIndex) {
        TrackGroupArray audioRendererGroups = trackInfo.getTrackGroups(rendererIndex);
        boolean isAudioTextSet = false;
        boolean firstLang = true;
        String firstLangText = AUTO_TRACK_SELECTION.toUpperCase();
        String channelAudio = getPriorityAudio();
        outerloop:
        for (int i = 0; i < audioRendererGroups.length; i++) {
            TrackGroup trackGroup = audioRendererGroups.get(i);

            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);

                // Tracks are compared by language, falling back to the id, as in the override
                // search.
                if (channelAudio.equals(getFormatLabel(C.TRACK_TYPE_AUDIO, format))) {
                    isAudioTextSet = true;
                    channelAudio = getFormatLabel(C.TRACK_TYPE_AUDIO, format);
                    break outerloop;
                }

                // The first track with a language is remembered as the fallback label, in case no
                // track matches the chosen audio.
                if (format.language != null && firstLang) {
                    firstLang = false;
                    firstLangText = format.language;
                }
            }
        }
        return isAudioTextSet ? channelAudio : firstLangText;
    }

    public String getCurrentPlayingResolution(int rendererIndex) {

        TrackGroupArray videoRendererGroups = trackInfo.getTrackGroups(rendererIndex);
        boolean isVideoSet = false;
        String channelResolution = getPriorityVideo();
        outerloop:
        for (int i = 0; i < videoRendererGroups.length; i++) {
            TrackGroup trackGroup = videoRendererGroups.get(i);
            for (int j = 0; j < trackGroup.length; j++) {
                Format format = trackGroup.getFormat(j);

                // Matches only a full WxH value; width-only or "auto" values fall through to the
                // channel resolution.
                if (channelResolution.equals(String.format(Locale.US, "%dx%d", format.width, format.height))) {
                    isVideoSet = true;
                    // A matched resolution is shown as height plus "p", e.g. 1280x720 becomes
                    // "720p".
                    channelResolution = format.height + "p";
                    break outerloop;
                }
            }
        }
        return !isVideoSet ? channel.getResolution() : channelResolution;
    }

    public String getCurrentPlayingResolution(Format format) {
        String channelResolution = getPriorityVideo();
        if (channelResolution.equals(String.format(Locale.US, "%dx%d", format.width, format.height))) {
            channelResolution = format.height + "p";
        } else {
            // With no match the raw channel resolution is returned, not the default settings
            // value.
            return channel.getResolution();
        }
        return channelResolution;
    }

    void setOnTrackSelectedListener(PlaybackFragment.OnTrackSelectedListener onTrackSelectedListener) {
        this.onTrackSelectedListener = onTrackSelectedListener;
    }
}
