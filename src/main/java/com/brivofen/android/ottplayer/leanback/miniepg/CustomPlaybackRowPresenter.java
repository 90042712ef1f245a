/*
 * Presents a leanback playback row as a mini EPG overlay: current and next program details,
 * channel logo and number, audio/subtitle/display track buttons, and a custom seek bar with a
 * strip of preview thumbnails. Binding reads everything from the VideoPlayerGlue held by the
 * PlaybackControlsRow, positions playback, and registers the inner ViewHolder's progress callback,
 * which unbinding removes again. The ViewHolder turns D-pad and media keys into seek steps
 * accumulated in intervalStacking and newPos, and playAtNewPos commits them through the
 * PlaybackSeekUi.Client. Running past a program's end or start asks the glue's action listener for
 * onNext or onPrevious, and the next onDurationChanged callback finishes that jump. The presenter
 * keeps the most recently bound holder in latestViewHolder, and most public methods act on it;
 * several return early while it is null.
 */
package com.brivofen.android.ottplayer.leanback.miniepg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.leanback.widget.PlaybackSeekUi;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.RowPresenter;

import com.brivofen.android.ottplayer.Application;
import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.leanback.CustomSeekBar;
import com.brivofen.android.ottplayer.leanback.VideoPlayerGlue;
import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.SettingsManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.LiveStatusDrawableUtilKt;
import com.brivofen.android.ottplayer.utils.TimeUtil;
import com.brivofen.android.ottplayer.utils.ToastUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Replaces the stock playback row layout with view_mini_epg_leanback and drives its widgets
 * directly. Many listeners read latestViewHolder when they run, not when they are created, so they
 * act on whichever holder was bound last.
 */
public class CustomPlaybackRowPresenter extends PlaybackRowPresenter {
    /**
     * Delay in milliseconds between a track button click and the multilanguage callback, posted
     * through handler in updateActionView so the ripple background can show before the callback
     * runs.
     */
    public static final int WAIT_FOR_RIPPLE_ANIMATION_DELAY = 100;
    private static final int TEN_SECONDS = 10;
    private static final int THREE_SECONDS = 3;
    private static final int TWENTY_SECONDS = 20;
    /**
     * Number of slots in the thumbnail strip, matching the five-thumb window of hero index minus
     * two to plus two; it bounds the loop that blanks slots to the right of the loaded range.
     */
    private static final int THUMBNAILS_NUMBER_SIZE = 5;
    /**
     * Separator placed between the bold program title and the formatted genre text in the current
     * program title view.
     */
    private static final String EMPTY_SPACE = " ";
    // Track type keys of the track enable array
    private static final int TRACK_AUDIO = 1;
    private static final int TRACK_DISPLAY = 2;
    private static final int TRACK_SUBTITLES = 3;
    /**
     * Shared by every instance because it is static. While true, the next playAtNewPos only clears
     * it and returns, so exactly one seek commit is skipped.
     */
    public static boolean settingsChanged = false;
    private Presenter mDescriptionPresenter;
    private OnActionClickedListener mOnActionClickedListener;
    /**
     * Ratio of total time per rewind or fast-forward event, 0.01 meaning 1 %. It is kept only for
     * the setter and getter; key seeks here step in fixed ten-second units scaled by the seek
     * multiplier.
     */
    private float mDefaultSeekIncrement = 0.01f;
    /**
     * Receives openCategories when an up key is pressed and released on the progress bar, and
     * focus changes of the progress bar while the default select effect is in use.
     */
    private MainActivity.OnControlsEventListener controlsKeyListener;
    /**
     * Holder from the most recent onBindRowViewHolder. Presenter-level methods such as cancelSeek,
     * togglePlayPause and showRow act only on this one holder, and skip their work while it is
     * null.
     */
    private ViewHolder latestViewHolder;
    /**
     * Posts track button callbacks after the ripple delay; its pending callbacks are not cleared
     * on unbind.
     */
    private Handler handler = new Handler();
    /**
     * Schedules the play icon restore after a seek key is released. It is cleared before each new
     * post and on unbind, so only the latest restore can run.
     */
    private Handler playIconHandler = new Handler();
    private OnPlayChangeListener onPlayChangeListener;
    /**
     * Stays 0 until setProgressColor is called; mProgressColorSet records whether that call
     * happened.
     */
    private int mProgressColor;

    private OnReminderAddedListener onReminderAddedListener;
    private boolean mProgressColorSet;

    /**
     * Constructor for CustomPlaybackRowPresenter
     */
    public CustomPlaybackRowPresenter() {
        // Passing null for the header presenter means the row draws no header above the mini EPG.
        mProgressColor = 0;
        setHeaderPresenter(null);
    }

    @Override
    protected void onSelectLevelChanged(RowPresenter.ViewHolder holder) {
        // The alpha effect applies only while the glue's host reports the controls overlay as
        // visible. If the row item is not a PlaybackControlsRow holding a PlaybackGlue, or the
        // glue has no host, the view's alpha is left as it is.
        if (getSelectEffectEnabled()) {
            PlaybackGlue glue = null;
            if (holder.getRow() instanceof PlaybackControlsRow) {
                PlaybackControlsRow controlsRow = (PlaybackControlsRow)holder.getRow();
                if (controlsRow.getItem() instanceof PlaybackGlue) {
                    glue = ((PlaybackGlue) controlsRow.getItem());
                }
            }
            if (glue == null || glue.getHost() == null || !glue.getHost().isControlsOverlayVisible()) {
                // Disable alpha animation while the player's controls are invisible
            } else {
                holder.view.setAlpha(holder.getSelectLevel());
            }
        }
    }

    /**
     * Stops a seek in progress on the last bound holder and returns its bar to the real position;
     * nothing happens before the first bind.
     */
    public void cancelSeek() {
        if (latestViewHolder != null) {
            latestViewHolder.cancelSeek();
        }
    }

    /**
     * Plays or pauses through the last bound holder, which shows the live-only warning instead
     * when the channel cannot be paused.
     */
    public void togglePlayPause() {
        if (latestViewHolder != null) {
            latestViewHolder.togglePlayPause();
        }
    }

    /**
     * Called when the view appears in the UI. Focuses either the progress bar or the channel info
     * and switches between the mini EPG and the fast scroll view.
     **/
    public void onViewAppear(boolean rowFocus) {
        // Progress bar focus is chosen when rowFocus is true and the channel info block otherwise;
        // after that the layout switches between mini EPG and fast scroll using
        // MainActivity.fastScrollEnabled as it stands at this call.
        if (latestViewHolder != null) {
            if (rowFocus) {
                latestViewHolder.mProgressBar.requestFocus();
            } else {
                latestViewHolder.channelInfo.requestFocus();
            }
            latestViewHolder.changeMainView(MainActivity.fastScrollEnabled);
        }
    }

    public void setOnControlsKeyListener(MainActivity.OnControlsEventListener onControlsKeyListener) {
        this.controlsKeyListener = onControlsKeyListener;
    }

    public void setOnReminderAddedListener(OnReminderAddedListener onReminderAddedListener) {
        this.onReminderAddedListener = onReminderAddedListener;
    }

    /**
     * Formats milliseconds as H:MM:SS, or as M:SS under one hour. For example, 3725000 ms gives
     * 3725 seconds, that is 1 hour, 2 minutes and 5 seconds, written "1:02:05"; 65000 ms gives
     * "1:05"; any negative input gives "0:00".
     */
    static void formatTime(long timeMs, StringBuilder sb) {
        // Clears the builder first because callers pass in the holder's shared mTempBuilder, which
        // still holds the previous result.
        sb.setLength(0);
        if (timeMs < 0) {
            sb.append("0:00");
            return;
        }
        // Integer division drops the leftover milliseconds, so 1999 ms is shown as 0:01.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;

        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        // Hours appear only when nonzero. Minutes get a leading zero only when an hour prefix is
        // present, so "1:05:09" is produced but never "05:09".
        if (hours > 0) {
            sb.append(hours).append(':');
            if (minutes < 10) {
                sb.append('0');
            }
        }

        sb.append(minutes);
        sb.append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
    }

    /**
     * Sets the {@link Presenter} for displaying details.
     */
    public void setDescriptionPresenter(Presenter viewPresenter) {
        mDescriptionPresenter = viewPresenter;
    }

    /**
     * Sets the action listener.
     *
     * @param listener The OnActionClickedListener used to respond to playback
     *                 control selection.
     */
    public void setOnActionClickedListener(OnActionClickedListener listener) {
        mOnActionClickedListener = listener;
    }

    /**
     * Returns the action listener.
     *
     * @return listener The OnActionClickedListener used to respond to playback
     *         control selection.
     */
    public OnActionClickedListener getOnActionClickedListener() {
        return mOnActionClickedListener;
    }

    /**
     * Sets the progress bar foreground color (played and primary) for this presenter.
     */
    public void setProgressColor(int color) {
        // Records the color and marks it as set, so a caller can tell an explicit 0 from the unset
        // default.
        mProgressColor = color;
        mProgressColorSet = true;
    }

    /**
     * Returns the progress bar foreground color (played and primary).
     */
    public int getProgressColor() {
        return mProgressColor;
    }

    @Override
    public void onReappear(RowPresenter.ViewHolder rowViewHolder) {
        // Give the focus back to the progress bar when the row still holds it.
        ViewHolder vh = ((ViewHolder) rowViewHolder);
        // Focus moves back to the progress bar only when some view inside the row still holds
        // focus; otherwise focus stays where it is.
        if (vh.view.hasFocus()) {
            vh.mProgressBar.requestFocus();
        }
    }

    /**
     * Resolves the themed playbackProgressPrimaryColor attribute and falls back to the leanback
     * no-theme progress color when the theme does not define it.
     */
    private int getDefaultProgressColor(Context context) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(
                R.attr.playbackProgressPrimaryColor, value, true)) {
            return context.getResources().getColor(value.resourceId);
        }
        return context
                .getResources()
                .getColor(R.color.lb_playback_progress_color_no_theme);
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        // The inflated view is not attached at this point; the row container adds it. The holder
        // looks up all of its child widgets in its constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_mini_epg_leanback, parent,
                false);
        return new ViewHolder(v, mDescriptionPresenter);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        // The base class binds first so the holder's row is set, because getRow() is read on the
        // next lines.
        super.onBindRowViewHolder(holder, item);
        // Every bind replaces the presenter-wide reference, so the presenter's public methods and
        // all lambdas that read latestViewHolder from then on target this holder.
        latestViewHolder = (ViewHolder) holder;
        PlaybackControlsRow controlsRow = (PlaybackControlsRow) latestViewHolder.getRow();
        // Requires the bound item to be a PlaybackControlsRow whose item is a VideoPlayerGlue; any
        // other item fails with a ClassCastException here.
        VideoPlayerGlue controlItem = (VideoPlayerGlue) ((PlaybackControlsRow) item).getItem();

        EPG currentEpg = controlItem.getCurrentEpg();
        latestViewHolder.currentEpg = currentEpg;
        // Without a current EPG entry nothing else is filled in and no progress listener is
        // registered, so the views keep whatever the previous bind put there.
        if (currentEpg == null) {
            return;
        }
        // isCurrent has to be set before the hover-text and seek logic below runs, because both
        // choose between go-to-live and go-to-start from it.
        latestViewHolder.isCurrent = currentEpg.isCurrent();
        latestViewHolder.setEpgDuration();
        // EPG start and stop are in seconds, and every formatter and position here works in
        // milliseconds, so each value is multiplied by 1000.
        long startEpgTime = currentEpg.getStart() * 1000L;
        String dayOfWeek = TimeUtil.INSTANCE.getDayOfWeek(controlItem.getContext(), startEpgTime);
        String date = TimeUtil.INSTANCE.formatDateddMMyy(startEpgTime);
        String startTime = TimeUtil.INSTANCE.formatDateHHmm(startEpgTime);
        String endTime = TimeUtil.INSTANCE.formatDateHHmm(currentEpg.getStop() * 1000L);
        latestViewHolder.progressStartTime.setText(startTime);
        latestViewHolder.fastScrollProgressStartTime.setText(startTime);
        latestViewHolder.progressEndTime.setText(endTime);
        latestViewHolder.fastScrollProgressEndTime.setText(endTime);
        String dateToDisplay = String.format(controlItem.getContext().getResources().getString(R.string.day_of_week_and_date), dayOfWeek, date);
        latestViewHolder.currentEpgDateTv.setText(dateToDisplay);
        latestViewHolder.fastScrollEpgDateTv.setText(dateToDisplay);
        String majorCategory = String.format(controlItem.getContext().getString(R.string.current_program_genre), currentEpg.getMajor_category());
        String programTitle = currentEpg.getTitle();
        // Only the title part is bolded: for title "News" the span covers characters 0 to 4, and
        // the space and genre text after it stay regular.
        SpannableString spannableString = new SpannableString(programTitle + EMPTY_SPACE + majorCategory);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, programTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        latestViewHolder.currentEpgTitleTv.setText(spannableString);
        latestViewHolder.fastScrollEpgTitleTv.setText(programTitle);
        latestViewHolder.fastScrollEpgSubTitle.setText(currentEpg.getShortSummary());
        latestViewHolder.currentEpgInfoTv.setText(currentEpg.getShortSummary());
        // The channel number comes from ChannelController's current channel, while the name and
        // logo below come from the glue's current channel item.
        int channelNumber = ChannelController.INSTANCE.getChannel().getChannelNumber();
        latestViewHolder.currentEpgChannelNumberTv.setText(String.valueOf(channelNumber));
        ChannelItem currentChannelItem = controlItem.getCurrentChannel();
        // All three track labels are hidden first; updateActionView makes them visible again, so
        // when the glue has no enable array they stay hidden.
        latestViewHolder.subtitleAction.setVisibility(View.INVISIBLE);
        latestViewHolder.audioAction.setVisibility(View.INVISIBLE);
        latestViewHolder.displayAction.setVisibility(View.INVISIBLE);
        updateActionBtns(currentChannelItem, controlItem.getTrackConstantEnableArray());
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(latestViewHolder.currentChannelLogoIv, currentChannelItem.getImages());
        latestViewHolder.currentChannelNameTv.setText(currentChannelItem.getName());
        //fill custom view
        latestViewHolder.currentEpgDuration = (currentEpg.getStop() - currentEpg.getStart()) * 1000L;
        latestViewHolder.onSetDurationLabel(latestViewHolder.currentEpgDuration);
        latestViewHolder.currentEpgEndTime = currentEpg.getStop() * 1000L;
        EPG nextEpg = controlItem.getNextEpg();
        initNextEpgFields(latestViewHolder, nextEpg);
        latestViewHolder.mActionListener = controlItem.getmActionListener();
        latestViewHolder.mMultilanguageLister = controlItem.getmMultilanguageListener();
        EPG previousEpg = controlItem.getPreviousEpg();
        initPreviousEpg(latestViewHolder, previousEpg);
        // A new bind starts unpaused with no step offset, so seeking resumes from newPos rather
        // than from an earlier session.
        latestViewHolder.isPaused = false;
        latestViewHolder.intervalStacking = 0;
        // The glue's position becomes the target that playAtNewPos or the go-to-live path commits
        // below.
        latestViewHolder.newPos = controlItem.getCurrentPosition();
        // A seek left open from a previous bind is cancelled before repositioning so mInSeek,
        // thumbnails and the seek multiplier start fresh.
        if (latestViewHolder.mInSeek) {
            latestViewHolder.cancelSeek();
        }
        //Go to live or start
        if (currentEpg.isCurrent() && latestViewHolder.newPos <= 0) {
            latestViewHolder.triggerNextEpgOrGoToLive();
        } else {
            latestViewHolder.playAtNewPos();
        }
        // The progress callback is attached only after the holder is positioned;
        // onUnbindRowViewHolder removes it again.
        controlsRow.setOnPlaybackProgressChangedListener(latestViewHolder.mListener);
        // Refreshes the hover hint in case the next-program block kept focus across the rebind.
        latestViewHolder.setHoveredTextForNextEpgView(latestViewHolder.nextEpgHolder.hasFocus());
    }

    /**
     * Does nothing for a null array, which leaves all three buttons hidden. Otherwise it sets each
     * button's icon, background and click action, then its D-pad key and focus listeners from the
     * same enable flags.
     */
    private void updateActionBtns(ChannelItem channelItem, SparseBooleanArray trackConstantEnableArray) {
        if (trackConstantEnableArray == null) {
            return;
        }
        // SparseBooleanArray.get returns false for keys that were never put, so a track type
        // missing from the array is treated as disabled.
        boolean isSubtitleActionEnable = trackConstantEnableArray.get(TRACK_SUBTITLES);
        boolean isAudioActionEnable = trackConstantEnableArray.get(TRACK_AUDIO);
        boolean isDisplayActionEnable = trackConstantEnableArray.get(TRACK_DISPLAY);
        updateActionView(latestViewHolder.subtitleActionImage, latestViewHolder.subtitleAction, TRACK_SUBTITLES, isSubtitleActionEnable);
        updateActionView(latestViewHolder.audioActionImage, latestViewHolder.audioAction, TRACK_AUDIO, isAudioActionEnable);
        updateActionView(latestViewHolder.displayActionImage, latestViewHolder.displayAction, TRACK_DISPLAY, isDisplayActionEnable);
        updateActionBtnsKeyListener(isSubtitleActionEnable, isAudioActionEnable);
        updateOnFocusChangeListeners(isSubtitleActionEnable, isAudioActionEnable);
    }

    /**
     * Each label is overwritten only when the settings value is non-empty, so a label keeps its
     * earlier text until a value arrives. It requires a bound holder, because latestViewHolder is
     * used without a null check.
     */
    public void updateActionButtonText(SettingsManager settingsManager) {
        String usedSubtitle = settingsManager.getCurrentlyUsedSubs();
        String usedDisplay = settingsManager.getCurrentlyUsedVideo();
        String usedAudio = settingsManager.getCurrentlyUsedAudio();
        boolean isSubsNotFilledYet = usedSubtitle == null || usedSubtitle.isEmpty();
        if (!isSubsNotFilledYet) {
            latestViewHolder.subtitleAction.setText(settingsManager.getCurrentlyUsedSubs());
        }
        boolean isDisplayNotFilledYet = usedDisplay == null || usedDisplay.isEmpty();
        if (!isDisplayNotFilledYet) {
            latestViewHolder.displayAction.setText(settingsManager.getCurrentlyUsedVideo());
        }
        boolean isAudioNotFilledYet = usedAudio == null || usedAudio.isEmpty();
        if (!isAudioNotFilledYet) {
            latestViewHolder.audioAction.setText(settingsManager.getCurrentlyUsedAudio());
        }
    }

    /**
     * Picks one of four key-listener layouts from the subtitle and audio flags; the display
     * button's state is not part of the choice.
     */
    private void updateActionBtnsKeyListener(boolean isSubtitleEnable, boolean isAudioEnable) {
        if (isSubtitleEnable && isAudioEnable) {
            onAllTrackEnabled();
        } else if (!isSubtitleEnable && !isAudioEnable) {
            onAudioAndSubtitlesDisabled();
        } else if (isSubtitleEnable) {
            onAudioDisabled();
        } else {
            onSubtitlesDisabled();
        }
    }

    /**
     * With audio and subtitles both off, only the display button keeps a listener, and that
     * listener consumes left and right so focus cannot leave it sideways.
     */
    private void onAudioAndSubtitlesDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getHorizontalRestrictKeyListener());
    }

    /**
     * Subtitles are on and audio is off: left is consumed on the subtitle button, and right moves
     * focus straight to the display button, skipping the disabled audio button.
     */
    private void onAudioDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener((v, keyCode, event) -> {
            if (DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode)) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                latestViewHolder.subtitleActionImage.clearFocus();
                latestViewHolder.displayActionImage.requestFocus();
                return true;
            }
            return false;
        });
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * Audio is on and subtitles are off: the audio button consumes left so focus cannot reach the
     * disabled subtitle button, and the display button consumes right.
     */
    private void onSubtitlesDisabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(null);
        latestViewHolder.audioActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * All tracks are on: the subtitle button consumes left, the display button consumes right, and
     * the audio button between them moves freely.
     */
    private void onAllTrackEnabled() {
        latestViewHolder.subtitleActionImage.setOnKeyListener(getRestrictToLeftKeyListener());
        latestViewHolder.audioActionImage.setOnKeyListener(null);
        latestViewHolder.displayActionImage.setOnKeyListener(getRestrictToRightKeyListener());
    }

    /**
     * Returning true from an OnKeyListener consumes the key, so focus search never runs in that
     * direction. SHIFT_LEFT is blocked along with DPAD_LEFT.
     */
    private View.OnKeyListener getRestrictToLeftKeyListener() {
        return (v, keyCode, event) -> keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_LEFT;
    }

    /**
     * Consumes only DPAD_RIGHT; every other key continues through normal handling.
     */
    private View.OnKeyListener getRestrictToRightKeyListener() {
        return (v, keyCode, event) -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Blocks both horizontal directions, using DPadKeyHelper to decide which key codes count as
     * left and right navigation.
     */
    private View.OnKeyListener getHorizontalRestrictKeyListener() {
        return (v, keyCode, event) -> DPadKeyHelper.INSTANCE.isLeftNavigationEvent(keyCode) || DPadKeyHelper.INSTANCE.isRightNavigationEvent(keyCode);
    }

    /**
     * Each button's focus listener reports a hover text, with an empty string on focus loss so the
     * hint hides, and moves the ripple background to the focused button by clearing it from the
     * other two.
     */
    private void updateOnFocusChangeListeners(boolean isSubtitleEnabled, boolean isAudioEnabled) {
        latestViewHolder.subtitleActionImage.setOnFocusChangeListener((view, isFocused) -> {
            String hoverText = "";
            if (isFocused) {
                hoverText = latestViewHolder.subtitleActionImage.getContext().getString(R.string.subtitles_action_focused);
            }
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (isFocused) {
                latestViewHolder.subtitleActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.audioActionImage.setBackground(null);
                latestViewHolder.displayActionImage.setBackground(null);
                // A disabled subtitle button gives up focus on arrival and passes it to the audio
                // button, or to the display button when audio is off too.
                if (!isSubtitleEnabled) {
                    latestViewHolder.subtitleActionImage.clearFocus();
                    if (!isAudioEnabled) {
                        latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        latestViewHolder.audioActionImage.requestFocus();
                    }
                }
            } else {
                latestViewHolder.subtitleActionImage.setBackground(null);
            }
        });
        latestViewHolder.audioActionImage.setOnFocusChangeListener((view, isFocused) -> {
            String hoverText = "";
            if (isFocused) {
                hoverText = latestViewHolder.subtitleActionImage.getContext().getString(R.string.audio_action_focused);
            }
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (isFocused) {
                latestViewHolder.audioActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.subtitleActionImage.setBackground(null);
                latestViewHolder.displayActionImage.setBackground(null);
                // Mirrors the subtitle case: a disabled audio button passes focus to the subtitle
                // button, or to the display button when subtitles are off as well.
                if (!isAudioEnabled) {
                    latestViewHolder.audioActionImage.clearFocus();
                    if (!isSubtitleEnabled) {
                        latestViewHolder.displayActionImage.requestFocus();
                    } else {
                        latestViewHolder.subtitleActionImage.requestFocus();
                    }
                }
            } else {
                latestViewHolder.audioActionImage.setBackground(null);
            }
        });
        // Unlike the other two, the display button keeps focus even when its track is disabled;
        // only the ripple background and the hint change.
        latestViewHolder.displayActionImage.setOnFocusChangeListener((view, isFocused) -> {
            String hoverText = "";
            if (isFocused) {
                hoverText = latestViewHolder.subtitleActionImage.getContext().getString(R.string.resolution_action_focused);
            }
            latestViewHolder.mActionListener.onViewHovered(hoverText);
            latestViewHolder.setHoverText(hoverText);
            if (isFocused) {
                latestViewHolder.displayActionImage.setBackground(view.getContext().getDrawable(R.drawable.ripple_effect_circle));
                latestViewHolder.subtitleActionImage.setBackground(null);
                latestViewHolder.audioActionImage.setBackground(null);
            } else {
                latestViewHolder.displayActionImage.setBackground(null);
            }
        });
    }


    /**
     * Shows both views, picks the active or inactive icon and label background, and attaches a
     * click action only for enabled tracks. Disabled buttons get a null click listener so stale
     * actions from an earlier bind cannot fire.
     */
    private void updateActionView(ImageView actionImage, TextView actionTextView, int multipleActionConstant, boolean isActionFuntional) {
        Context context = actionImage.getContext();
        actionTextView.setVisibility(View.VISIBLE);
        actionImage.setVisibility(View.VISIBLE);
        actionImage.setImageDrawable(ContextCompat.getDrawable(context, getActionImage(multipleActionConstant, isActionFuntional)));
        actionTextView.setBackground(ContextCompat.getDrawable(context,
                isActionFuntional ? R.drawable.mini_epg_actions_background : R.drawable.mini_epg_actions_background_unactive));
        if (isActionFuntional) {
            // The multilanguage listener is checked when the click happens, and the callback is
            // posted after WAIT_FOR_RIPPLE_ANIMATION_DELAY; a listener that is replaced during
            // that delay does not stop the post.
            actionImage.setOnClickListener(v -> {
                if (latestViewHolder.mMultilanguageLister != null) {
                    handler.postDelayed(() -> {
                        latestViewHolder.mMultilanguageLister.onActionViewClicked(multipleActionConstant);
                    }, WAIT_FOR_RIPPLE_ANIMATION_DELAY);
                }
            });
        } else actionImage.setOnClickListener(null);

    }

    /**
     * Stores the previous program's length in milliseconds, or 0 when there is none. For example,
     * start 1000 and stop 4600 give 3600 seconds, stored as 3600000. A value of 0 keeps
     * startPreviousEpg from setting onPreviousPushed.
     */
    private void initPreviousEpg(ViewHolder vh, EPG previousEpg) {
        vh.previousEpgDuration = 0;
        if (previousEpg != null) {
            Long start = previousEpg.getStart();
            vh.previousEpgDuration = previousEpg.getStop() - start;
            vh.previousEpgDuration = vh.previousEpgDuration * 1000L;
        }
    }

    private void initNextEpgFields(ViewHolder vh, EPG nextEpg) {
        // With no next program the texts are emptied, the next start is 0 so onNextEpgClicked is
        // never held back as a future program, and isNextLiveEpg is set true.
        if (nextEpg == null) {
            vh.nextEpgDurationTv.setText("");
            vh.nextEpgTitleTv.setText("");
            vh.nextEpgCategoriesTv.setText("");
            vh.nextEpgStartTime = 0;
            vh.isNextLiveEpg = true;
        } else {
            long nextEpgStartTime = nextEpg.getStart() * 1000L;
            String nextEpgDuration = TimeUtil.INSTANCE.formatDateHHmm(nextEpgStartTime) + " - " + TimeUtil.INSTANCE.formatDateHHmm(nextEpg.getStop() * 1000L);
            vh.nextEpgDurationTv.setText(nextEpgDuration);
            int reminderViewVisibility = nextEpg.isHasReminder() ? View.VISIBLE : View.GONE;
            vh.nextEpgReminderImageView.setVisibility(reminderViewVisibility);
            // The click action depends on the program being watched: for a past program it moves
            // to the next program, and for the current program it toggles a reminder for the next
            // one.
            vh.nextEpgHolder.setOnClickListener(v -> {

                if (!vh.isCurrent)
                    vh.onNextEpgClicked(false);
                else {
                    FragmentActivity activity = (FragmentActivity) v.getContext();
                    // Needs the view's context to be a FragmentActivity. The first callback runs
                    // when a reminder is added and the second when it is removed; each updates the
                    // bell icon, the EPG flag and the optional listener, then returns Unit for the
                    // Kotlin lambda.
                    ReminderHelper.INSTANCE.handleReminderClick(nextEpg, activity,
                            () -> {
                                vh.nextEpgReminderImageView.setVisibility(View.VISIBLE);
                                nextEpg.setHasReminder(true);
                                if (onReminderAddedListener != null) {
                                    onReminderAddedListener.onReminderAdded(nextEpg);
                                }
                                return Unit.INSTANCE;
                            }, () -> {
                                vh.nextEpgReminderImageView.setVisibility(View.GONE);
                                nextEpg.setHasReminder(false);
                                if (onReminderAddedListener != null) {
                                    onReminderAddedListener.onReminderRemoved(nextEpg);
                                }
                                return Unit.INSTANCE;
                            });
                }
            });
            vh.nextEpgTitleTv.setText(nextEpg.getTitle());
            vh.nextEpgCategoriesTv.setText(nextEpg.getMajor_category());
            // Kept in milliseconds for onNextEpgClicked, which compares it with
            // System.currentTimeMillis to refuse moving into a program that has not started yet.
            vh.nextEpgStartTime = nextEpg.getStart() * 1000L;
            vh.isNextLiveEpg = nextEpg.isCurrent();
            boolean isShadowed = false;
            // The live-status badge is built unshadowed for the next program and uses the same
            // helper as other EPG views.
            Drawable channelLiveOnlyDrawable = LiveStatusDrawableUtilKt.getLiveStatusDrawable(nextEpg, vh.nextEpgLabelIv.getContext(), isShadowed);
            vh.nextEpgLabelIv.setImageDrawable(channelLiveOnlyDrawable);
        }
    }

    /**
     * Refreshes only the reminder icon from the EPG's flag and relays out the next-program block.
     * It requires a bound holder.
     */
    public void updateNextEpgReminder(EPG nextEpg) {
        int reminderViewVisibility = nextEpg.isHasReminder() ? View.VISIBLE : View.GONE;
        latestViewHolder.nextEpgReminderImageView.setVisibility(reminderViewVisibility);
        latestViewHolder.nextEpgHolder.requestLayout();
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        ViewHolder vh = (ViewHolder) holder;
        PlaybackControlsRow controlsRow = (PlaybackControlsRow) vh.getRow();
        controlsRow.setOnPlaybackProgressChangedListener(null);
        playIconHandler.removeCallbacksAndMessages(null);
        super.onUnbindRowViewHolder(holder);
    }

    /**
     * Acts as the play/pause press: flips isPaused, swaps the thumb icon, then notifies, in order,
     * the row's item click listener, the action listener with a PlayPauseAction, and the
     * play-change listener with the new paused state.
     */
    protected void onProgressBarClicked(ViewHolder vh) {
        if (vh == null) {
            return;
        }
        vh.isPaused = !vh.isPaused;
        vh.changeProgressThumb();
        // The PlayPauseAction is created on first use and reused after that, so every listener
        // receives the same action object.
        if (vh.mPlayPauseAction == null) {
            vh.mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(vh.view.getContext());
        }
        if (vh.getOnItemViewClickedListener() != null) {
            vh.getOnItemViewClickedListener().onItemClicked(vh, vh.mPlayPauseAction, vh,
                    vh.getRow());
        }
        if (mOnActionClickedListener != null) {
            vh.mPlayPauseAction.getActionCount();
            mOnActionClickedListener.onActionClicked(vh.mPlayPauseAction);
        }
        if (onPlayChangeListener != null) {
            onPlayChangeListener.onPlayChange(vh.isPaused);
        }
    }

    public void setOnPlayChangeListener(OnPlayChangeListener onPlayChangeListener) {
        this.onPlayChangeListener = onPlayChangeListener;
    }

    /**
     * @param ratio percentage of total time to rewind/fast forward on each event.
     */
    public void setDefaultSeekIncrement(float ratio) {
        mDefaultSeekIncrement = ratio;
    }

    /**
     * @return percentage of total time to rewind/fast forward on each event.
     */
    public float getDefaultSeekIncrement() {
        return mDefaultSeekIncrement;
    }

    @Override
    protected void onRowViewSelected(RowPresenter.ViewHolder vh, boolean selected) {
        // After the base handling, a newly selected row reports its last selected child to the
        // item-selection listener; deselection reports nothing.
        super.onRowViewSelected(vh, selected);
        if (selected) {
            ((ViewHolder) vh).dispatchItemSelection();
        }
    }

    /**
     * Updates the start and end labels of both seek bars from an EPG entry's seconds; a null entry
     * or a holder without views leaves them unchanged.
     */
    public void updateSeekbarStartEndTime(EPG currentEpg) {
        if (currentEpg != null) {
            long startEpgTime = currentEpg.getStart() * 1000L;
            String startTime = TimeUtil.INSTANCE.formatDateHHmm(startEpgTime);
            String endTime = TimeUtil.INSTANCE.formatDateHHmm(currentEpg.getStop() * 1000L);
            if (latestViewHolder != null && latestViewHolder.progressStartTime != null) {
                latestViewHolder.progressStartTime.setText(startTime);
                latestViewHolder.fastScrollProgressStartTime.setText(startTime);
                latestViewHolder.progressEndTime.setText(endTime);
                latestViewHolder.fastScrollProgressEndTime.setText(endTime);
            }
        }
    }

    public boolean isSelected() {
        return latestViewHolder != null && latestViewHolder.isSelected();
    }

    /**
     * INVISIBLE instead of GONE keeps the row's layout space while it is hidden.
     */
    public void showRow(boolean show) {
        if (latestViewHolder == null) {
            return;
        }
        latestViewHolder.view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps a track constant and its enabled state to an icon. Any constant other than audio or
     * subtitles gets the display icons.
     */
    private int getActionImage(int multipleActionConstant, boolean isActionFuntional) {
        if (multipleActionConstant == TRACK_AUDIO) {
            return isActionFuntional ? R.drawable.icon_audio : R.drawable.icon_audio_unactive;
        }
        if (multipleActionConstant == TRACK_SUBTITLES) {
            return isActionFuntional ? R.drawable.icon_sub : R.drawable.icon_sub_unactive;
        }
        return isActionFuntional ? R.drawable.icon_display : R.drawable.icon_display_unactive;
    }

    @Override
    public boolean isUsingDefaultSelectEffect() {
        return false;
    }

    /**
     * The view holder for the playback row.
     */
    public class ViewHolder extends PlaybackRowPresenter.ViewHolder implements PlaybackSeekUi {
        static final int UPDATE_ITERATIONS_TO_DELAY = 5;
        /**
         * Added to thumbnail offsets and to the live-edge checks, so thumbnail times and those
         * checks sit ten units after the computed index.
         */
        public static final int PREVIOUS_THUMB_OFFSET_SECCONDS = 10;
        /**
         * Step multipliers for held seek keys: 1, 3 and 6 times TEN_SECONDS_IN_MILLIS give steps
         * of 10, 30 and 60 seconds per key event.
         */
        private static final int NORMAL_SEEK_MULTIPLIER = 1;
        private static final int FAST_SEEK_MULTIPLIER = 3;
        private static final int SUPER_FAST_SEEK_MULTIPLIER = 6;
        /**
         * previous() restarts the current program when the position is at least one minute in, and
         * goes to the previous program below that.
         */
        private static final int SIXTY_SECONDS_IN_MILLIS = 60000;
        /**
         * Margin behind the downloaded edge used to decide between go-to-live and go-to-start, and
         * to allow a jump to live at all.
         */
        private static final int THIRTY_SECONDS_IN_MILLIS = 30000;
        /**
         * In seconds, because it is compared with System.currentTimeMillis()/1000. Once more than
         * two seconds pass after the last held seek, the multiplier falls back to normal.
         */
        private static final int RESET_SEEK_MULTIPLIER_DURATION = 2;
        private static final int THUMBS_INTERVAL_SECONDS = 10;

        PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
        private final ViewGroup fastScrollEpgHolder;
        private final TextView fastScrollTotalTime;
        private final TextView fastScrollProgressStartTime;
        private final TextView fastScrollProgressEndTime;
        private final ImageView fastScrollSeekbarActionIv;
        private final TextView fastScrollEpgTitleTv;
        private final TextView fastScrollEpgSubTitle;
        private final TextView fastScrollEpgDateTv;
        CustomThumbsBar mThumbsBar;
        final ViewGroup channelInfo;
        private final TextView hoverTextTextView;
        private final View hoverTextViewIcon;
        /**
         * Long.MIN_VALUE marks that no duration has arrived yet; startSeek refuses to seek until
         * setTotalTime stores a value above 0.
         */
        long mTotalTimeInMs = Long.MIN_VALUE;
        long mCurrentTimeInMs = Long.MIN_VALUE;
        final TextView mCurrentTimeTv;
        final TextView currentEpgDateTv;
        final TextView nextEpgDurationTv;
        final TextView nextEpgTitleTv;
        final TextView nextEpgCategoriesTv;
        private final ImageView nextEpgLabelIv;
        final TextView currentEpgTitleTv;
        final TextView currentEpgInfoTv;
        final ImageView currentChannelLogoIv;
        final TextView currentChannelNameTv;
        private final ImageView seekbarActionIv;
        final TextView currentEpgChannelNumberTv;
        final TextView progressStartTime;
        final TextView progressEndTime;
        final ImageView subtitleActionImage, audioActionImage, displayActionImage;
        final TextView subtitleAction, audioAction, displayAction;
        final ViewGroup nextEpgHolder;
        final View nextEpgReminderImageView;
        final ViewGroup currentEpgHolder;
        private View backgroundMiniEpg;
        long mSecondaryProgressInMs;
        long currentEpgEndTime;
        EPG currentEpg;
        /**
         * Base seek step of 10000 ms, scaled by seekMultiplier unless the step comes from a single
         * press.
         */
        private final long TEN_SECONDS_IN_MILLIS = TimeUnit.SECONDS.toMillis(10);
        /**
         * Shared with formatTime for both the duration and position labels, which is why
         * formatTime clears it first.
         */
        final StringBuilder mTempBuilder = new StringBuilder();
        boolean isPaused = false;
        /**
         * Index of the centre thumbnail in the seek positions, or -1 when none is shown;
         * updateThumbsInSeek uses -1 to load the full window instead of shifting it.
         */
        int mThumbHeroIndex = -1;
        /**
         * Set on each key-down to whether the key was repeating; on key-up a key that never
         * repeated resets the multiplier, while a held key keeps it for the next hold.
         */
        private boolean downRepeatedMoreThenOnce;
        /**
         * Seconds timestamp of the last repeated seek event, or 0 after a reset. A second hold of
         * the same key within RESET_SEEK_MULTIPLIER_DURATION raises the multiplier.
         */
        private long lastSeekTimeStamp;
        private int seekMultiplier = NORMAL_SEEK_MULTIPLIER;
        /**
         * Prevents onNext from being sent twice; it is set when onNext is requested and cleared
         * when the next positive duration arrives.
         */
        private boolean onNextPushed;
        /**
         * While set, position updates and seek steps are ignored until onDurationChanged reports
         * the previous program's duration and finishes the jump there.
         */
        private boolean onPreviousPushed;
        private long previousEpgDuration;
        /**
         * Asks the next setCurrentPosition call to restart at 1 ms, after a move to the next
         * program that was started by seeking forward.
         */
        private boolean isGoToStartAfterOnNextNeeded;
        boolean isCurrent;
        boolean isNextLiveEpg;
        long nextEpgStartTime;
        /**
         * Key code of the last event on the progress bar; a different key resets the multiplier,
         * and a matching up-key release opens categories.
         */
        private int previousKeyCode;
        /**
         * Read once from the Application in the constructor and false otherwise; it decides which
         * way the previous/next and page keys move and whether F11 is handled.
         */
        private boolean isHP4406 = false;

        /**
         * Listener set on the PlaybackControlsRow while the row is bound.
         */
        final PlaybackControlsRow.OnPlaybackProgressCallback mListener =
                new PlaybackControlsRow.OnPlaybackProgressCallback() {
                    @Override
                    public void onCurrentPositionChanged(PlaybackControlsRow row, long ms) {
                        // Position ticks feed the label and, while no seek is active, the bar and
                        // the end-of-program check.
                        ViewHolder.this.setCurrentPosition(ms);
                    }

                    @Override
                    public void onDurationChanged(PlaybackControlsRow row, long ms) {
                        // The player's duration is stored as the downloaded length. For a current
                        // program the EPG length from bind stays as the bar's full width, while a
                        // past program's width becomes the player duration.
                        ViewHolder.this.currentDownloadedTimeEpg = ms;
                        if (!isCurrent)
                            ViewHolder.this.currentEpgDuration = ms;
                        ViewHolder.this.setTotalTime(ms);
                        if (ms > 0) {
                            onNextPushed = false;
                            // Completes a jump started by startPreviousEpg once the previous
                            // program's duration is known: it lands at 0 when fromStart is set, or
                            // otherwise at the end.
                            if (onPreviousPushed) {
                                onPreviousPushed = false;
                                mCurrentTimeInMs = fromStart ? 0 : ms;
                                newPos = mCurrentTimeInMs;
                                if (!fromStart) {
                                    // When not starting from the beginning, one normal-step
                                    // backward seek from the end puts newPos ten seconds before
                                    // it, for example 1800000 becomes 1790000; onPreviousPushed is
                                    // cleared first so updateProgressInSeek does not bail out.
                                    onBackward(true);
                                }
                                ViewHolder.this.playAtNewPos();

                                if (!fromStart) {
                                    // playAtNewPos has just set isPaused to false, so this toggle
                                    // leaves the previous program paused at that point and
                                    // notifies every play/pause listener.
                                    onProgressBarClicked(latestViewHolder);
                                }
                            }
                        }
                    }

                    @Override
                    public void onBufferedPositionChanged(PlaybackControlsRow row, long ms) {
                        // Buffered position changes only refresh the secondary progress, which is
                        // computed from the downloaded length and not from this value.
                        ViewHolder.this.setBufferedPosition(ms);
                    }
                };

        PlaybackSeekDataProvider mSeekDataProvider;
        PlaybackSeekUi.Client mSeekClient;
        /**
         * Count of seek positions at or below mTotalTimeInMs, set in startSeek; 0 means there are
         * no thumbnails to show.
         */
        int mPositionsLength;
        long[] mPositions;
        /**
         * Sum of all step offsets since the seek began; newPos is always recomputed as
         * mCurrentTimeInMs plus this, so steps add up instead of compounding.
         */
        long intervalStacking = 0;
        private long currentDownloadedTimeEpg;
        private long currentEpgDuration;
        boolean mInSeek;
        /**
         * Target position in milliseconds that playAtNewPos sends to the seek client. Several
         * paths set it to 1 rather than 0 when restarting a program.
         */
        long newPos;
        VideoPlayerGlue.OnActionClickedListener mActionListener;
        VideoPlayerGlue.OnMultilanguageClickedListener mMultilanguageLister;
        PlaybackSeekDataProvider.ResultCallback mThumbResult =
                new PlaybackSeekDataProvider.ResultCallback() {
                    @Override
                    public void onThumbnailLoaded(Bitmap bitmap, int index) {
                        // Converts a loaded thumbnail's position index into a slot index. With
                        // five slots and hero index 6 the offset is 4, so index 8 goes to slot 4,
                        // and results for indexes that have left the window are dropped.
                        int currentOffset = mThumbHeroIndex - (mThumbsBar.getChildCount() / 2);
                        int childIndex = index - currentOffset;
                        if (childIndex >= 0 && childIndex < mThumbsBar.getChildCount()) {
                            mThumbsBar.setThumbBitmap(childIndex, bitmap);
                        }
                    }
                };

        private final ViewGroup progressBarHolder;
        /**
         * Chooses where startPreviousEpg lands once the previous program's duration arrives: at
         * its start when true, or ten seconds before its end when false.
         */
        boolean fromStart = false;

        /**
         * Constructor for the ViewHolder.
         *
         * @param rootView               The root View to which this ViewHolder refers.
         * @param descriptionPresenter   The Presenter that will determine how to display
         *                               the details.
         */
        public ViewHolder(View rootView, Presenter descriptionPresenter) {
            super(rootView);
            // The flag is only read when the application context is this app's Application
            // subclass; in any other context it stays false.
            Context context = rootView.getContext().getApplicationContext();
            if (context instanceof Application) {
                Application application = (Application) context;
                isHP4406 = application.isHP4406();
            }
            fastScrollProgressBar = rootView.findViewById(R.id.playback_progress_fast_scroll);
            fastScrollEpgHolder = rootView.findViewById(R.id.playback_mid_epg_fast_scroll);
            fastScrollEpgTitleTv = rootView.findViewById(R.id.fast_scroll_program_title);
            fastScrollEpgSubTitle = rootView.findViewById(R.id.fast_scroll_program_sub_title);
            fastScrollEpgDateTv = rootView.findViewById(R.id.fast_scroll_program_date);
            fastScrollCurrentTimeTv = rootView.findViewById(R.id.fast_scroll_current_epg_time);
            fastScrollTotalTime = rootView.findViewById(R.id.fast_scroll_end_epg_time);
            fastScrollProgressStartTime = rootView.findViewById(R.id.fast_scroll_progress_start_time);
            fastScrollProgressEndTime = rootView.findViewById(R.id.fast_scroll_progress_end_time);
            fastScrollSeekbarActionIv = rootView.findViewById(R.id.fast_scroll_rewind_speed_iv);

            mThumbsBar = rootView.findViewById(R.id.thumbs_row);
            channelInfo = rootView.findViewById(R.id.playback_channel_info);
            hoverTextTextView = rootView.findViewById(R.id.mini_epg_hover_action_text);
            hoverTextViewIcon = rootView.findViewById(R.id.mini_epg_okay_action_icon);
            mCurrentTimeTv = rootView.findViewById(R.id.mini_epg_current_epg_time);
            currentEpgDateTv = rootView.findViewById(R.id.mini_epg_current_program_date);
            nextEpgDurationTv = rootView.findViewById(R.id.mini_epg_next_program_duration);
            nextEpgTitleTv = rootView.findViewById(R.id.mini_epg_next_program_title);
            nextEpgCategoriesTv = rootView.findViewById(R.id.mini_epg_next_program_category);
            nextEpgLabelIv = rootView.findViewById(R.id.next_epg_label);
            currentEpgTitleTv = rootView.findViewById(R.id.mini_epg_current_program_title);
            currentEpgInfoTv = rootView.findViewById(R.id.mini_epg_current_epg_info);
            currentChannelLogoIv = rootView.findViewById(R.id.mini_epg_channel_logo);
            currentChannelNameTv = rootView.findViewById(R.id.mini_epg_channel_name);
            seekbarActionIv = rootView.findViewById(R.id.rewind_speed_iv);
            currentEpgChannelNumberTv = rootView.findViewById(R.id.mini_epg_channel_number);
            progressStartTime = rootView.findViewById(R.id.mini_epg_progress_start_time);
            progressEndTime = rootView.findViewById(R.id.mini_epg_progress_end_time);
            subtitleActionImage = rootView.findViewById(R.id.mini_epg_subtitle_action_image);
            audioActionImage = rootView.findViewById(R.id.mini_epg_audio_action_image);
            displayActionImage = rootView.findViewById(R.id.mini_epg_display_action_image);
            subtitleAction = rootView.findViewById(R.id.mini_epg_subtitle_action);
            audioAction = rootView.findViewById(R.id.mini_epg_audio_action);
            displayAction = rootView.findViewById(R.id.mini_epg_display_action);
            nextEpgHolder = rootView.findViewById(R.id.playback_next_epg);
            nextEpgReminderImageView = rootView.findViewById(com.bulsat.android.bbox.R.id.reminderImageView);
            // Making the next-program block focusable lets it take D-pad focus; its key listener
            // handles only media and page keys.
            nextEpgHolder.setFocusable(true);
            nextEpgHolder.setOnKeyListener((v, keyCode, event) -> handleScanCode(event));
            // Focus on the next-program block updates the hover hint and switches its three texts
            // between white and the dimmed color.
            nextEpgHolder.setOnFocusChangeListener((v, isNextEpgFocused) -> {
                setHoveredTextForNextEpgView(isNextEpgFocused);
                changeNextEpgHolderViewsColorsOnFocusChange(isNextEpgFocused);
            });
            currentEpgHolder = rootView.findViewById(R.id.playback_mid_epg);
            currentEpgHolder.setFocusable(true);
            // Selecting the title view while the block is focused lets a marquee title scroll, and
            // the hint shows go-to-live or go-to-start.
            currentEpgHolder.setOnFocusChangeListener((view, hasFocus) -> {
                currentEpgTitleTv.setSelected(hasFocus);
                setHoveredTextForCurrentEpgView(hasFocus);
            });
            // Live-only channels show a warning instead of jumping within the current program.
            currentEpgHolder.setOnClickListener(view -> {
                if (isLiveOnly()) {
                    warnLiveOnly();
                } else {
                    onCurrentEpgClicked();
                }
            });
            // Media keys are handled first; beyond them only left is consumed, so focus cannot
            // leave the current program block to the left.
            currentEpgHolder.setOnKeyListener((view, keyCode, event) -> {
                boolean handleScanCode = handleScanCode(event);
                if (handleScanCode) return true;
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
            });
            backgroundMiniEpg = rootView.findViewById(R.id.mini_epg_background);
            progressBarHolder = rootView.findViewById(R.id.playback_progress_holder);

            mTotalTime = (TextView) rootView.findViewById(R.id.mini_epg_end_epg_time);
            mProgressBar = (CustomSeekBar) rootView.findViewById(R.id.playback_progress);
            // A click on the progress bar acts as play/pause, except on live-only channels, which
            // only get the warning.
            mProgressBar.setOnClickListener(view -> {
                if (isLiveOnly()) {
                    warnLiveOnly();
                } else {
                    onProgressBarClicked(this);
                }
            });
            // Handles seeking on the progress bar. Down events step the position and grow the
            // multiplier while a key is held; the up event shows the thumbnails or commits in fast
            // scroll, then restores the play icon after 500 ms.
            mProgressBar.setOnKeyListener((v, keyCode, event) -> {
                boolean isLiveOnly = isLiveOnly();
                if (handleScanCode(event)) return true;
                int keyRepeatCount = event.getRepeatCount();
                long nowInSeconds = System.currentTimeMillis() / 1000;
                // A gap of more than two seconds since the last held seek, or a timestamp of 0,
                // returns the multiplier to normal before the key is handled.
                if ((nowInSeconds - lastSeekTimeStamp) > RESET_SEEK_MULTIPLIER_DURATION) {
                    lastSeekTimeStamp = 0;
                    seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                if (previousKeyCode != keyCode) {
                    lastSeekTimeStamp = 0;
                    seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                }
                // An up key that pressed and released on the bar opens categories instead of
                // moving focus, but only when a controls listener is set.
                if (previousKeyCode == keyCode && DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                    if (controlsKeyListener != null) {
                        controlsKeyListener.openCategories();
                        return true;
                    }
                }
                previousKeyCode = keyCode;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_PLUS:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        if(isLiveOnly){
                            warnLiveOnly();
                            return true;
                        }

                        if (isCurrent && mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= System.currentTimeMillis()) {
                            return true;
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // The first repeat of a held key starts the fast mode. If the previous
                            // hold ended less than two seconds ago the multiplier rises from 1 to
                            // 3, or to 6 from any other value, and the thumbnails fade out while
                            // the key is held.
                            if (keyRepeatCount == 1) {
                                if ((nowInSeconds - lastSeekTimeStamp) <= RESET_SEEK_MULTIPLIER_DURATION) {
                                    seekMultiplier = seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                                }
                                hideThumbsWithAnimation();
                            }
                            // Only real repeats stamp the time, so a quick tap does not start the
                            // window that lets the next hold speed up.
                            if (keyRepeatCount > 1) {
                                lastSeekTimeStamp = nowInSeconds;
                            }
                            downRepeatedMoreThenOnce = keyRepeatCount > 0;
                            // A first press (repeat count 0) steps exactly ten seconds; repeats
                            // use the current multiplier.
                            onForward(keyRepeatCount == 0);
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // To finalize seeking action, there should be onKey
                            // action with ACTION_UP keyAction.
                            if (!downRepeatedMoreThenOnce) {
                                lastSeekTimeStamp = 0;
                                seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                            }
                            // On release the thumbnails are shown around the new position, or in
                            // fast scroll the position is committed at once.
                            drawThumb(true);
                            // Only the last release schedules the icon restore; earlier pending
                            // restores are removed so rapid presses do not flicker the thumb.
                            playIconHandler.removeCallbacksAndMessages(null);
                            playIconHandler.postDelayed(this::changeProgressThumbOnActionUp, 500);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_MINUS:
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        if(isLiveOnly){
                            warnLiveOnly();
                            return true;
                        }
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyRepeatCount == 1) {
                                if ((nowInSeconds - lastSeekTimeStamp) <= RESET_SEEK_MULTIPLIER_DURATION) {
                                    seekMultiplier = seekMultiplier == NORMAL_SEEK_MULTIPLIER ? FAST_SEEK_MULTIPLIER : SUPER_FAST_SEEK_MULTIPLIER;
                                }
                                hideThumbsWithAnimation();
                            }
                            if (keyRepeatCount > 1) {
                                lastSeekTimeStamp = nowInSeconds;
                            }
                            downRepeatedMoreThenOnce = keyRepeatCount > 0;
                            onBackward(keyRepeatCount == 0);
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // To finalize seeking action, there should be onKey
                            // action with ACTION_UP keyAction.
                            if (!downRepeatedMoreThenOnce) {
                                lastSeekTimeStamp = 0;
                                seekMultiplier = NORMAL_SEEK_MULTIPLIER;
                            }
                            drawThumb(false);
                            playIconHandler.removeCallbacksAndMessages(null);
                            playIconHandler.postDelayed(this::changeProgressThumbOnActionUp, 500);
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Center and Enter belong to the seek only while one is active; they
                        // commit it on release and are otherwise left to the default click
                        // handling.
                        if (!mInSeek) {
                            return false;
                        }
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            playAtNewPos();
                        }
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_ESCAPE:
                        // Back and Escape are consumed during a seek so the overlay does not
                        // close; outside a seek they pass through.
                        if (!mInSeek) {
                            return false;
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_CHANNEL_UP:
                        // Up is consumed while the progress bar has focus, so focus stays on it;
                        // categories are opened by the up-key release branch above.
                        return mProgressBar.hasFocus();
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_CHANNEL_DOWN:
                        // Down is consumed only in fast scroll mode, keeping focus on the fast
                        // scroll bar.
                        return MainActivity.fastScrollEnabled;
                    default:
                        return false;
                }
            });

            // Both bars use Integer.MAX_VALUE as the maximum, so every progress value is a
            // fraction of the program scaled to that range, for example a quarter through is
            // MAX_VALUE/4.
            mProgressBar.setMax(Integer.MAX_VALUE);
            fastScrollProgressBar.setMax(Integer.MAX_VALUE);
            // Focus on the bar updates the play/pause hint and swaps the bordered background of
            // its holder.
            mProgressBar.setOnFocusChangeListener(((v, hasFocus) -> {
                if (controlsKeyListener != null && isUsingDefaultSelectEffect()) {
                    controlsKeyListener.requestFocus(hasFocus);
                }
                setHoverTextProgressBar(hasFocus);
                Drawable drawable = hasFocus ? ContextCompat.getDrawable(v.getContext(), R.drawable.background_selected_with_border) :
                        ContextCompat.getDrawable(v.getContext(), R.drawable.background_not_selected_with_border);
                progressBarHolder.setBackground(drawable);
            }));
        }

        /**
         * Shows a play thumb while paused and a pause thumb while playing, on both bars, together
         * with the matching action icon and hint.
         */
        void changeProgressThumb() {
            int playDrawable;
            int actionPlayDrawable;
            if (isPaused) {
                playDrawable = R.drawable.ic_play_control;
                actionPlayDrawable = R.drawable.ic_play_active;
            } else {
                playDrawable = R.drawable.pause;
                actionPlayDrawable = R.drawable.ic_pause_active;
            }
            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(playDrawable));
            fastScrollProgressBar.setThumb(mProgressBar.getContext().getDrawable(playDrawable));
            seekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(actionPlayDrawable));
            setHoverTextProgressBar(mProgressBar.isFocused());
        }

        /**
         * Runs 500 ms after a seek key is released: the bars show the play thumb again, the action
         * icon resets (the mini EPG one only outside fast scroll), and the hint shows the play
         * text only while the bar has focus.
         */
        void changeProgressThumbOnActionUp() {
            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            fastScrollProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            if(!MainActivity.fastScrollEnabled)
                seekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(R.drawable.ic_play_active));
            fastScrollSeekbarActionIv.setImageDrawable(mProgressBar.getContext().getDrawable(R.drawable.rewind_drawable));
            String hoverTextToShow = "";
            if (mProgressBar.isFocused()) {
                hoverTextToShow = nextEpgHolder.getContext().getString(R.string.progress_bar_play);
            }
            if (latestViewHolder != null && latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverTextToShow);
                setHoverText(hoverTextToShow);
            }
        }


        private final CustomSeekBar fastScrollProgressBar;

        /**
         * In fast scroll mode the position is committed at once and no thumbnails are used.
         * Otherwise it needs an active seek with at least one position before it shows thumbnails.
         */
        void drawThumb(boolean directionForward) {
            if (MainActivity.fastScrollEnabled) {
                playAtNewPos();
                return;
            }
            if (!mInSeek) return;
            if (mPositionsLength > 0) {
                int foundThumb = directionForward ? 0 : mPositionsLength;
                // newPos is in milliseconds and the search compares it as seconds against the seek
                // positions, only for an exact match.
                int currentPosition = (int) (newPos / 1000);
                for (int i = 0; i < mPositionsLength; i++) {
                    if (mPositions[i] == currentPosition) {
                        foundThumb = i;
                        break;
                    }
                }
                int currentThumb = 0;
                if (directionForward) {
                    currentThumb = Math.min(foundThumb, mPositionsLength - 1);
                } else if (foundThumb > 0) {
                    currentThumb = foundThumb;
                }
                // When the program start plus thumb index plus the offset reaches the server time,
                // no thumbnail is shown at all.
                boolean reachedToLiveThumbnails = (currentEpg.getStart() + (currentThumb + PREVIOUS_THUMB_OFFSET_SECCONDS)) >= ServerTimeHelper.getCurrentTimeInSecconds();
                if (reachedToLiveThumbnails) {
                    return;
                }
                updateThumbsInSeek(currentThumb, directionForward);
                showThumbsWithAnimation();
            }
        }

        /**
         * True when the program start plus index plus the offset, in seconds, reaches the current
         * server time.
         */
        private boolean shouldStopForwardingAfter(int thumbHeroIndex, int offsetSeccond) {
            return currentEpg.getStart() + (thumbHeroIndex + offsetSeccond) >= ServerTimeHelper.getCurrentTimeInSecconds();
        }

        /**
         * Keeps a five-slot window of thumbnails centred on the hero index, with slot = index -
         * hero + 2. When the hero moves, bitmaps already in the overlapping slots are shifted and
         * only the new indexes are requested; near the live edge the upper bound shrinks so no
         * thumbnail is requested beyond it.
         */
        void updateThumbsInSeek(int thumbHeroIndex, boolean isHeadedForward) {
            if (mThumbHeroIndex == thumbHeroIndex) {
                return;
            }
            // The window covers hero minus two to hero plus two, clamped to the valid position
            // range; for hero 0 that is 0 to 2.
            int upperIndex = Math.min(thumbHeroIndex + 2, mPositionsLength - 1);
            int lowerIndex = Math.max(thumbHeroIndex - 2, 0);
            // Range of indexes whose thumbnails have to be loaded
            int loadStartIndex, loadEndIndex;
            // With no hero yet, the whole window is loaded.
            if (mThumbHeroIndex < 0) {
                loadStartIndex = lowerIndex;
                loadEndIndex = upperIndex;
            } else {
                // The direction is recomputed from the old and new hero, so the caller's flag only
                // matters for the first load.
                isHeadedForward = thumbHeroIndex > mThumbHeroIndex;
                int previousLowerIndex = Math.max(mThumbHeroIndex - 2, 0);
                int previousUpperIndex;
                if (shouldStopForwardingAfter(mThumbHeroIndex, 20)) {
                    previousUpperIndex = thumbHeroIndex + 1;
                } else if (shouldStopForwardingAfter(mThumbHeroIndex, 10)) {
                    previousUpperIndex = thumbHeroIndex;
                } else {
                    previousUpperIndex = Math.min(mThumbHeroIndex + 2, mPositionsLength - 1);
                }
                if (isHeadedForward) {
                    if (shouldStopForwardingAfter(thumbHeroIndex, 30)) {
                        if (shouldStopForwardingAfter(thumbHeroIndex, 10)) {
                            upperIndex = thumbHeroIndex - 1;
                        } else if (shouldStopForwardingAfter(thumbHeroIndex, 20)) {
                            upperIndex = thumbHeroIndex;
                        } else {
                            upperIndex = thumbHeroIndex + 1;
                        }
                    }
                    // Forward example: hero moving from 5 to 6 gives a window of 4 to 8 with the
                    // old upper bound 7, so indexes 4 to 7 are copied one slot to the left and
                    // only index 8 is requested.
                    loadStartIndex = Math.max(previousUpperIndex + 1, lowerIndex);
                    // reuse the thumbnails that are already loaded
                    for (int i = lowerIndex; i <= loadStartIndex - 1; i++) {
                        Bitmap bitmap = mThumbsBar.getThumbBitmap(i - mThumbHeroIndex + 2);
                        mThumbsBar.setThumbBitmap(i - thumbHeroIndex + 2, bitmap);
                    }
                    loadEndIndex = upperIndex;
                } else {
                    if (shouldStopForwardingAfter(thumbHeroIndex, 30)) {
                        if (shouldStopForwardingAfter(thumbHeroIndex, 10)) {
                            upperIndex = thumbHeroIndex;
                        } else if (shouldStopForwardingAfter(thumbHeroIndex, 20)) {
                            upperIndex = thumbHeroIndex + 1;
                        }
                    }
                    // Backward mirrors this: hero moving from 6 to 5 gives a window of 3 to 7 with
                    // the old lower bound 4, so indexes 7 down to 4 shift one slot right and only
                    // index 3 is requested.
                    loadEndIndex = Math.min(previousLowerIndex - 1, upperIndex);
                    // reuse the thumbnails that are already loaded
                    for (int i = upperIndex; i >= loadEndIndex + 1; i--) {
                        Bitmap bitmap = mThumbsBar.getThumbBitmap(i - mThumbHeroIndex + 2);
                        mThumbsBar.setThumbBitmap(i - thumbHeroIndex + 2, bitmap);
                    }
                    loadStartIndex = lowerIndex;
                }
            }
            // The hero is stored before the requests so mThumbResult maps arriving bitmaps against
            // the new window.
            mThumbHeroIndex = thumbHeroIndex;

            // Thumbnail URLs are built from the channel id, the program start in seconds and an
            // offset per slot.
            Long startTimeDelta = currentEpg.getStart();
            if (isHeadedForward) {
                int noThumbsAdded = 0;
                long offsetInSeconds = 0;
                for (int i = loadStartIndex; i <= loadEndIndex; i++) {
                    noThumbsAdded++;
                    switch (noThumbsAdded) {
                        case 1:
                            offsetInSeconds = i - THUMBS_INTERVAL_SECONDS * 2;
                            break;
                        case 2:
                            offsetInSeconds = i - THUMBS_INTERVAL_SECONDS;
                            break;
                        case 3:
                            // When the hero is within one interval of the server time, requests
                            // stop at the third thumbnail, so the later slots stay unfilled.
                            if (shouldStopForwardingAfter(thumbHeroIndex, THUMBS_INTERVAL_SECONDS)) {
                                return;
                            }
                            offsetInSeconds = i;
                            break;
                        case 4:
                            offsetInSeconds = i + THUMBS_INTERVAL_SECONDS;
                            break;
                        case 5:
                            offsetInSeconds = i + THUMBS_INTERVAL_SECONDS * 2;
                            break;
                    }
                    // the third loaded thumbnail is the centre one
                    long alignmentToCenterActiveIndexes = 3 - noThumbsAdded;
                    // The offset is shifted by the distance of the slot from the third one and by
                    // PREVIOUS_THUMB_OFFSET_SECCONDS before the URL is built.
                    offsetInSeconds = offsetInSeconds + alignmentToCenterActiveIndexes + PREVIOUS_THUMB_OFFSET_SECCONDS;
                    String thumbUrl = ChannelController.INSTANCE.getThumbWithOffset(currentEpg.getChan_id(), startTimeDelta, offsetInSeconds);
                    ((CustomPlaybackSeekDataProvider) mSeekDataProvider).getThumbnail(i, mThumbResult, thumbUrl);
                }
            } else {
                int noThumbsAdded = 0;
                long offsetInSeconds = 0;
                for (int i = loadEndIndex; i >= loadStartIndex; i--) {
                    noThumbsAdded++;
                    switch (noThumbsAdded) {
                        case 1:
                            offsetInSeconds = i + 2 * THUMBS_INTERVAL_SECONDS;
                            break;
                        case 2:
                            offsetInSeconds = i + THUMBS_INTERVAL_SECONDS;
                            break;
                        case 3:
                            offsetInSeconds = i;
                            break;
                        case 4:
                            offsetInSeconds = i - THUMBS_INTERVAL_SECONDS;
                            break;
                        case 5:
                            offsetInSeconds = i - (THUMBS_INTERVAL_SECONDS * 2);
                            break;
                    }
                    // the third loaded thumbnail is the centre one
                    long alignmentToCenterActiveIndexes = 3 - noThumbsAdded;
                    // Backward requests start from the upper end, so the alignment is subtracted
                    // instead of added.
                    offsetInSeconds = offsetInSeconds - alignmentToCenterActiveIndexes + PREVIOUS_THUMB_OFFSET_SECCONDS;
                    String thumbUrl = ChannelController.INSTANCE.getThumbWithOffset(currentEpg.getChan_id(), startTimeDelta, offsetInSeconds);
                    ((CustomPlaybackSeekDataProvider) mSeekDataProvider).getThumbnail(i, mThumbResult, thumbUrl);
                }
            }

            // clear the thumbs outside of the visible range
            for (int i = 0; i < 2 - mThumbHeroIndex + lowerIndex; i++) {
                // Blanks the slots left of the loaded range: with hero 0 and lower bound 0, 2 - 0
                // + 0 gives slots 0 and 1.
                mThumbsBar.setThumbBitmap(i, null);
            }
            // Blanks the slots right of the loaded range: with 10 positions and hero 9, the upper
            // bound is 9, so the loop starts at 9 + 2 - 9 + 1 = 3 and clears slots 3 and 4.
            for (int i = upperIndex + 2 - mThumbHeroIndex + 1; i < THUMBNAILS_NUMBER_SIZE; i++) {
                mThumbsBar.setThumbBitmap(i, null);
            }
        }

        /**
         * Adds one step to intervalStacking and clamps the resulting newPos to the range from 0 to
         * the downloaded length. It updates both bars, the time label and the speed icon, and
         * hands over to the next or previous program at either boundary.
         */
        void updateProgressInSeek(boolean isHeadedForward, boolean shouldSkipSeekMultiplier) {
            // Forward steps are ignored while a move to the next program is pending, and all steps
            // while a move to the previous program is pending.
            if (onNextPushed && isHeadedForward) {
                return;
            }
            if (onPreviousPushed) {
                return;
            }
            long currentTime = mCurrentTimeInMs;
            // A single press always steps 10 s; a held key steps 10 s times the multiplier, for
            // example 30 s at x3.
            long stepValueInMillis = TEN_SECONDS_IN_MILLIS;
            if (shouldSkipSeekMultiplier) {
                stepValueInMillis *= NORMAL_SEEK_MULTIPLIER;
            } else {
                stepValueInMillis *= seekMultiplier;
            }
            // Once the target reaches the downloaded edge, further forward steps do nothing.
            if (newPos >= currentDownloadedTimeEpg && isHeadedForward) {
                return;
            }
            intervalStacking += isHeadedForward ? stepValueInMillis : -stepValueInMillis;
            newPos = currentTime + (intervalStacking);

            mProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            fastScrollProgressBar.setThumb(mProgressBar.getContext().getDrawable(R.drawable.ic_play_control));
            String hoverTextToShow = nextEpgHolder.getContext().getString(R.string.progress_bar_play);
            latestViewHolder.mActionListener.onViewHovered(hoverTextToShow);
            setHoverText(hoverTextToShow);
            // -1 marks an unknown downloaded length, and the EPG length is used in its place.
            if (currentDownloadedTimeEpg == -1L) {
                currentDownloadedTimeEpg = currentEpgDuration;
            }
            // A forward overshoot stops at the edge itself; a backward step that is still past the
            // edge lands one second before it. For example, with 600000 ms downloaded, backward
            // gives 599000.
            if (newPos > currentDownloadedTimeEpg) {
                newPos = isHeadedForward ? currentDownloadedTimeEpg : currentDownloadedTimeEpg - 1000;
            } else if (newPos < 0) {
                newPos = 0;
            }
            double progress = (double) newPos / mTotalTimeInMs;
            double downloadProgress = (double) newPos / currentEpgDuration;

            // The bar is scaled by the program's EPG length, so it can stop short of full width
            // while the downloaded part is shorter.
            int totalProgress = (int) (downloadProgress * Integer.MAX_VALUE);
            setSeekbarsProgress(totalProgress);

            // The label shows wall-clock time: the program start in milliseconds plus the offset,
            // formatted as HH:mm:ss.
            long currentDurationOfMillis = currentEpg.getStart() * 1000 + newPos;
            String startTimeString = TimeUtil.INSTANCE.formatDateHHmmss(currentDurationOfMillis);

            seekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(seekMultiplier, seekbarActionIv.getContext(), isHeadedForward));
            fastScrollSeekbarActionIv.setImageDrawable(getSeekMultiplierDrawable(seekMultiplier, seekbarActionIv.getContext(), isHeadedForward));

            setCurrentTimeToSeekBars(startTimeString);

            // Reaching the downloaded edge while moving forward asks for the next program, which
            // then starts from its beginning.
            if ((double) newPos / currentDownloadedTimeEpg >= 1 && isHeadedForward) {
                onNextEpgClicked(true);
            }
            // progress is 0 only when newPos was clamped to 0, so stepping back past the start
            // asks for the previous program and lands near its end.
            if (progress == 0) {
                startPreviousEpg(false);
            }
        }

        /**
         * Maps multiplier 1, 3 and 6 to the x1, x2 and x3 icons facing the seek direction; any
         * other value uses the x1 icon.
         */
        private Drawable getSeekMultiplierDrawable(int seekMultiplier, Context context, boolean isHeadedForward) {
            int drawableResource = R.drawable.ic_rewind_right_x1;
            if (seekMultiplier == 3) {
                drawableResource = isHeadedForward ? R.drawable.ic_rewind_right_x2 : R.drawable.ic_rewind_left_x2;
            } else if (seekMultiplier == 6){
                drawableResource = isHeadedForward ? R.drawable.ic_rewind_right_x3 : R.drawable.ic_rewind_left_x3;
            } else if (!isHeadedForward) {
                drawableResource = R.drawable.ic_rewind_left_x1;
            }
            return ContextCompat.getDrawable(context, drawableResource);
        }

        /**
         * Returns false without moving when startSeek refuses, either because there is no seek
         * client or because no duration has arrived yet.
         */
        boolean onForward(boolean keyPressed) {
            // mInSeek is set in this function.
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(true, keyPressed);
            return true;
        }

        boolean onBackward(boolean keyPressed) {
            // mInSeek is set in this function.
            if (!startSeek()) {
                return false;
            }
            updateProgressInSeek(false, keyPressed);
            return true;
        }

        /**
         * Fast scroll and the mini EPG are mutually exclusive; visibility is set only when it
         * actually changes, and the progress holder follows the current program block.
         */
        void changeMainView(boolean shouldShowFastScroll) {
            int fastScrollVisibility = shouldShowFastScroll ? View.VISIBLE : View.INVISIBLE;
            int currentEpgHolderVisibility = shouldShowFastScroll ? View.INVISIBLE : View.VISIBLE;
            int miniEpgVisibility = shouldShowFastScroll ? View.INVISIBLE : View.VISIBLE;
            backgroundMiniEpg.setVisibility(miniEpgVisibility);
            if (fastScrollEpgHolder.getVisibility() != fastScrollVisibility) {
                fastScrollEpgHolder.setVisibility(fastScrollVisibility);
            }
            if (currentEpgHolder.getVisibility() != currentEpgHolderVisibility) {
                currentEpgHolder.setVisibility(currentEpgHolderVisibility);
                progressBarHolder.setVisibility(currentEpgHolderVisibility);
            }
        }

        private void changeNextEpgHolderViewsColorsOnFocusChange(boolean isNextEpgHolderFocused) {
            int colorResource = isNextEpgHolderFocused ? R.color.white : R.color.mini_epg_next_channel_text;
            int textColor = nextEpgHolder.getContext().getResources().getColor(colorResource);
            nextEpgDurationTv.setTextColor(textColor);
            nextEpgTitleTv.setTextColor(textColor);
            nextEpgCategoriesTv.setTextColor(textColor);
        }

        /**
         * While the bar has focus the hint shows the action a click would take, play when paused
         * and pause when playing; without focus it hides.
         */
        private void setHoverTextProgressBar(boolean hasFocus) {
            int textId = isPaused ? R.string.progress_bar_play: R.string.progress_bar_pause;
            String hoverTextToShow = hasFocus ? nextEpgHolder.getContext().getString(textId) : "";
            if (latestViewHolder != null && latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverTextToShow);
            }
            setHoverText(hoverTextToShow);
        }

        /**
         * For a current program the hint offers a reminder; otherwise it offers moving to the next
         * program.
         */
        private void setHoveredTextForNextEpgView(boolean hasFocus) {
            int hoverTextResourceId = isCurrent ? R.string.next_epg_set_notification : R.string.next_epg_go_to_next;
            String hoverTextToShow = hasFocus ? nextEpgHolder.getContext().getString(hoverTextResourceId) : "";
            if (latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverTextToShow);
            }
            setHoverText(hoverTextToShow);
        }

        /**
         * An empty text hides both the hint label and its OK icon instead of leaving an empty
         * bubble.
         */
        private void setHoverText(String hoverText) {
            int visibility = TextUtils.isEmpty(hoverText) ? View.GONE : View.VISIBLE;
            hoverTextTextView.setVisibility(visibility);
            hoverTextViewIcon.setVisibility(visibility);
            hoverTextTextView.setText(hoverText);
        }

        /**
         * Uses the same rule as onCurrentEpgClicked: go-to-live is offered only when a current
         * program is more than 30 s behind the downloaded edge.
         */
        private void setHoveredTextForCurrentEpgView(boolean hasFocus) {
            int hoverTextResourceId = R.string.current_epg_go_to_start;
            if (isCurrent && mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS < currentDownloadedTimeEpg) {
                hoverTextResourceId = R.string.current_epg_go_to_live;
            }
            String hoverTextToShow = hasFocus ? nextEpgHolder.getContext().getString(hoverTextResourceId) : "";
            if (latestViewHolder.mActionListener != null) {
                latestViewHolder.mActionListener.onViewHovered(hoverTextToShow);
            }
            setHoverText(hoverTextToShow);
        }


        /**
         * Handles media and page keys for whichever view has focus and returns true when a key is
         * used up. Live-only channels get a warning for every key here except play/pause.
         */
        private boolean handleScanCode(KeyEvent event) {
            boolean isLiveOnly = isLiveOnly();
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BREAK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Only the first key-down toggles, so holding the key or its release cannot
                    // toggle again; the key is consumed even in fast scroll, where no toggle
                    // happens.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        if(!MainActivity.fastScrollEnabled){
                            togglePlayPause();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_PAGE_UP:
                    if (isLiveOnly) {
                        warnLiveOnly();
                        return true;
                    }
                    // Which of previous() and next() this key runs depends on isHP4406, and the
                    // same flag picks the one for the opposite key below; the matching key-up
                    // commits the position.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isHP4406) {
                            previous();
                        } else {
                            next();
                        }
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isHP4406) {
                            playAtNewPos();
                        }
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    if (isLiveOnly) {
                        warnLiveOnly();
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (isHP4406) {
                            next();
                        } else {
                            previous();
                        }
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!isHP4406) {
                            playAtNewPos();
                        }
                    }
                    return true;

                // F11 is handled only when isHP4406 is set; it moves the seek to the start on
                // key-down and commits on key-up.
                case KeyEvent.KEYCODE_F11:
                    if (!isHP4406) {
                        return false;
                    }
                    if (isLiveOnly) {
                        warnLiveOnly();
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (!startSeek()) {
                            return true;
                        }
                        setSeekbarsProgress(0);
                        mSeekClient.onSeekPositionChanged(0);
                        newPos = 1;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        playAtNewPos();
                    }
                    return true;
            }
            return false;
        }

        /**
         * Opens a seek and then either moves to the next program or jumps toward live; it does
         * nothing when no seek can start.
         */
        private void next() {
            if (!startSeek()) {
                return;
            }
            triggerNextEpgOrGoToLive();
        }

        private void previous() {
            if (!startSeek()) {
                return;
            }
            // Within the first minute the previous program is opened at its start; later, the
            // current program restarts at 1 ms. Committing is left to the caller.
            if (mCurrentTimeInMs < SIXTY_SECONDS_IN_MILLIS) {
                startPreviousEpg(true);
            } else {
                setSeekbarsProgress(0);
                mSeekClient.onSeekPositionChanged(0);
                newPos = 1;
            }
        }

        private void setSeekbarsProgress(int progress) {
            mProgressBar.setProgress(progress);
            fastScrollProgressBar.setProgress(progress);
        }

        /**
         * For a past program this moves to the next one. For a current program it jumps to live
         * only when it is more than 30 s behind the downloaded edge and the position is not
         * negative.
         */
        private void triggerNextEpgOrGoToLive() {
            if (!isCurrent) {
                onNextEpgClicked(true);
            } else {
                if ((mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS) < currentDownloadedTimeEpg && mCurrentTimeInMs >= 0) {
                    double downloadProgress = (double) currentDownloadedTimeEpg / (double) currentEpgDuration;
                    int totalProgress = (int) (downloadProgress * Integer.MAX_VALUE);
                    setSeekbarsProgress(totalProgress);
                    // Lands three seconds before the downloaded edge, for example 600000 gives
                    // 597000; an edge of three seconds or less is used as it is.
                    newPos = currentDownloadedTimeEpg > (THREE_SECONDS * 1000L) ? (currentDownloadedTimeEpg - THREE_SECONDS * 1000L) : currentDownloadedTimeEpg;
                    playAtNewPos();
                }
            }
        }

        /**
         * Acts as a toggle for the current program: near live it restarts the program at 1 ms, and
         * when behind it jumps three seconds short of live. A past program always restarts. Then
         * it commits and refreshes the hint.
         */
        private void onCurrentEpgClicked() {
            if (isCurrent) {
                if (mCurrentTimeInMs + THIRTY_SECONDS_IN_MILLIS >= currentDownloadedTimeEpg) {
                    newPos = 1;
                    setSeekbarsProgress(0);
                } else {
                    double downloadProgress = (double) currentDownloadedTimeEpg / (double) currentEpgDuration;
                    int totalProgress = (int) (downloadProgress * Integer.MAX_VALUE);
                    setSeekbarsProgress(totalProgress);
                    newPos = currentDownloadedTimeEpg > THREE_SECONDS * 1000L ? currentDownloadedTimeEpg - THREE_SECONDS * 1000L : currentDownloadedTimeEpg;
                }
            } else {
                newPos = 1;
                setSeekbarsProgress(0);
            }
            playAtNewPos();
            setHoveredTextForCurrentEpgView(true);
        }

        private void onNextEpgClicked(boolean isFromSeekForward) {
            // A next program that starts after the present wall-clock time is not opened, so the
            // user cannot move into the future.
            boolean isNextEpgInFuture = nextEpgStartTime > System.currentTimeMillis();
            if (isNextEpgInFuture) {
                return;
            }
            mCurrentTimeInMs = 0;
            newPos = 0;
            // Only a move that came from seeking forward requests the restart at 1 ms on the next
            // position update.
            if (isFromSeekForward) {
                isGoToStartAfterOnNextNeeded = true;
            }
            // onNext is sent once per move; repeated forward steps before the new duration arrives
            // do not send it again.
            if (!onNextPushed) {
                onNextPushed = true;
                if (mActionListener != null) {
                    mActionListener.onNext();
                }
            }
        }

        /**
         * Stores where to land and resets the step offset before asking for onPrevious. Without a
         * known previous length, onPreviousPushed stays false, so the landing in onDurationChanged
         * does not run.
         */
        private void startPreviousEpg(boolean shouldStartFromStart) {
            fromStart = shouldStartFromStart;
            if (previousEpgDuration != 0) {
                onPreviousPushed = true;
            }
            intervalStacking = 0;
            if (mActionListener != null) {
                mActionListener.onPrevious();
            }
        }

        @Override
        public void setPlaybackSeekUiClient(Client client) {
            mSeekClient = client;
        }

        /**
         * Starts a seek once and returns true on later calls. It fetches the seek positions from
         * the client's data provider and keeps only those up to the total time.
         */
        boolean startSeek() {
            if (mInSeek) {
                return true;
            }
            boolean canSeek = mTotalTimeInMs > 0;
            if (mSeekClient == null || !canSeek) {
                return false;
            }
            mInSeek = true;
            mSeekDataProvider = mSeekClient.getPlaybackSeekDataProvider();
            mPositions = mSeekDataProvider != null ? mSeekDataProvider.getSeekPositions() : null;
            if (mPositions != null) {
                // keep only the positions up to the total time
                int seekIndex = Arrays.binarySearch(mPositions, mTotalTimeInMs);
                // Example: positions 0, 10, 20, 30 with total 25 make binarySearch return -4, so
                // the length is -1 - (-4) = 3, keeping 0, 10 and 20; with total 20 it returns 2
                // and the length is also 3.
                if (seekIndex >= 0) {
                    mPositionsLength = seekIndex + 1;
                } else {
                    // if not found, the index is
                    // -1 - index for a position to insert
                    // so while end is ending position, length = -1 - index + 1.
                    mPositionsLength = -1 - seekIndex;
                }
            } else {
                mPositionsLength = 0;
            }
            return true;
        }

        /**
         * Live-only channels only get the warning; otherwise the presenter's progress bar click
         * runs and notifies all play/pause listeners.
         */
        void togglePlayPause() {
            if (isLiveOnly()) {
                warnLiveOnly();
            } else
            CustomPlaybackRowPresenter.this.onProgressBarClicked(this);
        }

        /**
         * The multiplier always resets. The rest runs only during a seek: the offset and
         * thumbnails are dropped, and a paused bar returns to the real position while a playing
         * one gets its pause thumb back.
         */
        void cancelSeek() {
            lastSeekTimeStamp = 0;
            seekMultiplier = NORMAL_SEEK_MULTIPLIER;

            if (!mInSeek) {
                return;
            }
            intervalStacking = 0;
            mInSeek = false;
            setCurrentTimeToSeekBars("");
            hideThumbsAndReset();

            if (isPaused) {
                // Example: 900000 ms into a 3600000 ms program gives MAX_VALUE/4.
                int progressInt = (int) ((double) mCurrentTimeInMs / (double) currentEpgDuration * Integer.MAX_VALUE);
                setSeekbarsProgress(progressInt);
            } else {
                //restore to playing state
                isPaused = false;
                changeProgressThumb();
            }
        }

        private void setCurrentTimeToSeekBars(String seconds) {
            mProgressBar.setCurrentTime(seconds);
            fastScrollProgressBar.setCurrentTime(seconds);
        }

        /**
         * Ends the seek and sends newPos to the client as the final position, clears the
         * thumbnails and provider, and marks playback as running.
         */
        void playAtNewPos() {

            // A pending settingsChanged flag swallows this one commit: the flag is cleared and the
            // seek stays open.
            if (settingsChanged) {
                settingsChanged = false;
                return;
            }
            mInSeek = false;
            intervalStacking = 0;
            setCurrentTimeToSeekBars("");
            // The position is sent before onSeekFinished(false); false tells the client the seek
            // was not cancelled.
            mSeekClient.onSeekPositionChanged(newPos);
            mSeekClient.onSeekFinished(false);
            // Reset the index of the thumbnail under focus
            if (mSeekDataProvider != null) {
                mSeekDataProvider.reset();
            }
            hideThumbsAndReset();
            isPaused = false;

            changeProgressThumb();
        }

        /**
         * Resets every piece of thumbnail state, hero index -1, bitmaps, provider and positions,
         * so the next seek loads a fresh window.
         */
        void hideThumbsAndReset() {
            mThumbHeroIndex = -1;
            mThumbsBar.clearThumbBitmaps();
            mSeekDataProvider = null;
            mPositions = null;
            mPositionsLength = 0;
            hideThumbsWithAnimation();
        }

        private void hideThumbsWithAnimation() {
            // Fades only from fully visible, so a fade already running is not restarted.
            if (mThumbsBar.getAlpha() == 1) {
                mThumbsBar.animate().alpha(0).setDuration(200);
            }
        }

        private void showThumbsWithAnimation() {
            // The 100 ms start delay lets the key release settle before the strip fades in.
            if (mThumbsBar.getAlpha() == 0) {
                mThumbsBar.animate().alpha(1).setStartDelay(100).setDuration(200);
            }
        }

        // Last selected item
        Presenter.ViewHolder mSelectedViewHolder;
        Object mSelectedItem;

        /**
         * Only a selected row reports; when no child has been selected, null is passed for both
         * the child holder and the item.
         */
        void dispatchItemSelection() {
            if (!isSelected()) {
                return;
            }
            if (mSelectedViewHolder == null) {
                if (getOnItemViewSelectedListener() != null) {
                    getOnItemViewSelectedListener().onItemSelected(null, null,
                            ViewHolder.this, getRow());
                }
                return;
            }
            if (getOnItemViewSelectedListener() != null) {
                getOnItemViewSelectedListener().onItemSelected(mSelectedViewHolder, mSelectedItem,
                        ViewHolder.this, getRow());
            }
        }

        /**
         * Prefers the secondary presenter of a ControlButtonPresenterSelector; otherwise it asks
         * for the first item's presenter, or the presenter for null when the adapter is empty, and
         * returns null when there is no adapter.
         */
        Presenter getPresenter(boolean primary) {
            ObjectAdapter adapter = primary ? ((PlaybackControlsRow) getRow()).getPrimaryActionsAdapter()
                    : ((PlaybackControlsRow) getRow()).getSecondaryActionsAdapter();
            if (adapter == null) {
                return null;
            }
            PresenterSelector selector = adapter.getPresenterSelector();
            if (selector instanceof ControlButtonPresenterSelector) {
                return ((ControlButtonPresenterSelector) selector).getSecondaryPresenter();
            }
            return adapter.getPresenter(adapter.size() > 0 ? adapter.get(0) : null);
        }

        final TextView mTotalTime;
        final CustomSeekBar mProgressBar;

        /**
         * Returns the TextView showing the duration of the current program.
         */
        public final TextView getDurationView() {
            return mTotalTime;
        }

        /** Set current label for total duration of media.
         *
         * @param totalTimeMs Total duration of the media in {@link java.util.concurrent.TimeUnit#MILLISECONDS}.
         */
        protected void onSetDurationLabel(long totalTimeMs) {
            // Writes the same text to both total-time labels, for example 5400000 ms becomes " /
            // 1:30:00".
            if (null != mTotalTime) {
                formatTime(totalTimeMs, mTempBuilder);
                mTotalTime.setText(String.format(" / %s", mTempBuilder.toString()));
                fastScrollTotalTime.setText(String.format(" / %s", mTempBuilder.toString()));
            }
        }
        /**
         * Stores a changed duration, which lets startSeek run once it is above zero; the formatted
         * text is not shown here.
         */
        void setTotalTime(long totalTimeMs) {
            if (mTotalTimeInMs != totalTimeMs) {
                mTotalTimeInMs = totalTimeMs;
                formatTime(totalTimeMs, mTempBuilder);
            }
        }

        /**
         * Returns the TextView showing the current playback position.
         */
        public final TextView getCurrentPositionView() {
            return mCurrentTimeTv;
        }

        final TextView fastScrollCurrentTimeTv;
        /**
         * Handles each position tick: a restart request wins first, ticks are ignored while a
         * previous-program jump is pending, the label follows real time, and the bar moves only
         * outside a seek.
         */
        void setCurrentPosition(long newTimeMs) {
            // Restarts the new program at 1 ms once and shows 0:00, consuming the request so later
            // ticks behave normally.
            if (isGoToStartAfterOnNextNeeded) {
                setSeekbarsProgress(0);
                newPos = 1;
                mCurrentTimeInMs = 1;
                playAtNewPos();
                isGoToStartAfterOnNextNeeded = false;
                onSetCurrentPositionLabel(0);

                return;
            }
            if (onPreviousPushed) {
                return;
            }
            if (newTimeMs != mCurrentTimeInMs) {
                onSetCurrentPositionLabel(newTimeMs);
            }
            if (!mInSeek) {
                int progress = 0;
                mCurrentTimeInMs = newTimeMs;
                if (mTotalTimeInMs > 0) {
                    double programProgress = (double) newTimeMs / currentEpgDuration;
                    progress = (int) (programProgress * Integer.MAX_VALUE);
                    double downloadProgress = (double) newTimeMs / currentDownloadedTimeEpg;
                    double playerProgress = ((double) newTimeMs) / mTotalTimeInMs;
                    // Reaching 1 on any of the three ratios, against the program length, the
                    // downloaded length or the player duration, moves on to the next program.
                    // Example: 3600000 of 3600000 gives 1.
                    if (playerProgress >= 1 || downloadProgress >= 1 || programProgress >= 1) {
                        onNextEpgClicked(true);
                    }
                }
                setSeekbarsProgress(progress);
            }
        }

        /** Set current label for duration played in media.
         *
         * @param currentTimeMs The current label for duration of the played part of the media in
         *                      {@link java.util.concurrent.TimeUnit#MILLISECONDS}.
         */
        protected void onSetCurrentPositionLabel(long currentTimeMs) {
            if (null != mCurrentTimeTv) {
                formatTime(currentTimeMs, mTempBuilder);
                mCurrentTimeTv.setText(mTempBuilder.toString());
                fastScrollCurrentTimeTv.setText(mTempBuilder.toString());
            }
        }

        /**
         * The secondary bar shows the downloaded share of the program for a current program, for
         * example 1800000 of 3600000 is MAX_VALUE/2, and is full for past programs.
         */
        void setBufferedPosition(long progressMs) {
            mSecondaryProgressInMs = progressMs;
            double secondaryProgress = ((double) currentDownloadedTimeEpg / (double) currentEpgDuration) * Integer.MAX_VALUE;
            if (currentEpg.isCurrent()) {
                setSeekbarsSecondaryProgress((int) secondaryProgress);
            } else {
                setSeekbarsSecondaryProgress(Integer.MAX_VALUE);
            }
        }

        private void setSeekbarsSecondaryProgress(int secondaryProgress) {
            // Live-only channels show no buffered range at all.
            if (isLiveOnly()) {
                secondaryProgress = 0;
            }
            mProgressBar.setSecondaryProgress(secondaryProgress);
            fastScrollProgressBar.setSecondaryProgress(secondaryProgress);
        }

        /**
         * Reads the flag from the bound row's glue each time, so it follows channel changes
         * without a rebind.
         */
        private boolean isLiveOnly() {
            return ((VideoPlayerGlue) ((PlaybackControlsRow) getRow()).getItem())
                    .getCurrentChannel().isLiveOnly();
        }

        /**
         * Shows the live-only warning as a long styled toast in the row view's context.
         */
        private void warnLiveOnly() {
            Context context = view.getContext();
            ToastUtil.INSTANCE.showStyledToastMessage(
                    context, context.getResources().getString(R.string.warning_live_only_channel),
                    Toast.LENGTH_LONG);
        }

        protected void setEpgDuration() {
        }
    }//VIEW HOLDER END

    /**
     * Called after each play/pause toggle with the new paused state.
     */
    public interface OnPlayChangeListener {
        void onPlayChange(boolean isPaused);
    }

    /**
     * Notified after the next program's reminder is added or removed through the next-program
     * block, after the model flag and icon have been updated.
     */
    public interface OnReminderAddedListener {
        void onReminderAdded(EPG nextEpg);

        void onReminderRemoved(EPG nextEpg);
    }
}
