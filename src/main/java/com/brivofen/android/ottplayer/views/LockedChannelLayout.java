/*
 * Lock screen for a PIN-protected channel. It shows the channel logo and a password field, checks
 * the typed PIN against the channel's locked PIN, and on a match temporarily unlocks the channel
 * and hands control back. The host calls showPassword to set the channel and reset the field, then
 * forwards key presses to handleKeyEvent. How the PIN is submitted depends on the default
 * keyboard, which is detected once at construction.
 */
package com.brivofen.android.ottplayer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivofen.android.ottplayer.MainActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class LockedChannelLayout extends RelativeLayout {

    /**
     * Digit count at which releasing a number key submits the field automatically.
     */
    public static final int PASSWORD_LENGTH = 4;
    private InputMethodManager imm;
    private EditText passwordField;
    private ChannelItem mChannelItem;
    private ImageView channelLogo;
    private OnChannelUnlockedListener onChannelUnlockedListener;
    /**
     * Both flags are set once in init from the system default input method; at most one of them is
     * true.
     */
    private boolean isLeanKeyKeyboard = false;
    private boolean isAospKeyboard = false;

    public LockedChannelLayout(Context context) {
        super(context);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LockedChannelLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // DEFAULT_INPUT_METHOD holds the flattened component name (package/class) of the default
        // keyboard, so matching a package prefix followed by a slash identifies it. The value may
        // be null.
        String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        if (defaultInputMethod != null) {
            defaultInputMethod = defaultInputMethod.toLowerCase();
            if (defaultInputMethod.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true;
            } else if (defaultInputMethod.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            }
        }

        View root = LayoutInflater.from(getContext()).inflate(R.layout.locked_channel_view, this, true);
        setBackgroundResource(R.drawable.locked_channel_screen_background);

        channelLogo = root.findViewById(R.id.channel_logo_password_check);
        passwordField = root.findViewById(R.id.password_field_et);

        // With LeanKey the field takes masked text input without suggestions. A digits-only filter
        // is appended after the field's existing filters, so letters are rejected and the earlier
        // filters stay in effect.
        if (isLeanKeyKeyboard) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            InputFilter[] filters = passwordField.getFilters();
            InputFilter[] newFilters = new InputFilter[filters.length + 1];
            for (int i = 0; i < filters.length; i++) {
                newFilters[i] = filters[i];
            }
            newFilters[filters.length] = new DigitsKeyListener(false, false);

            passwordField.setFilters(newFilters);
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        // The AOSP keyboard gets no editor action listener; for it, a D-pad center press in
        // handleKeyEvent submits instead. With any other keyboard, Done or an Enter key event
        // submits.
        if (!isAospKeyboard) {
            passwordField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onUnlockBtnClicked(passwordField, mChannelItem);
                    return true;
                }
                return false;
            });
        }

        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Clears the field, restarts input so the keyboard drops the old text, focuses the field and
     * applies the active input background.
     */
    private void initPasswordField(EditText passwordField) {
        passwordField.setText("");
        imm.restartInput(passwordField);
        passwordField.requestFocus();
        passwordField.setBackground(getResources().getDrawable(R.drawable.input_bar_pass_active,
                getContext().getTheme()));
    }

    /**
     * Compares the field text with mChannelItem's locked PIN, so showPassword must have run first.
     * A mismatch shows an error toast, clears and refocuses the field, and stops there. A match
     * shows a confirmation and asks ChannelController to temporarily unlock channels sharing
     * newChannel's PIN. It then notifies the listener or, if none is set and the host is
     * MainActivity, plays newChannel and switches the main view.
     */
    private void onUnlockBtnClicked(EditText passwordField, ChannelItem newChannel) {
        if (!passwordField.getText().toString().equals(mChannelItem.getLockedPin())) {
            ToastUtil.INSTANCE.showStyledToastMessage(getContext(), getResources().getString(R.string.wrong_pin));
            passwordField.setText("");
            imm.restartInput(passwordField);
            passwordField.requestFocus();

            return;
        }

        ToastUtil.INSTANCE.showStyledToastMessage(getContext(), getResources().getString(R.string.unlocked_channel));

        ChannelController.INSTANCE.temporaryUnlockChannelsWithSamePin(newChannel.getId());

        if (onChannelUnlockedListener != null) {
            onChannelUnlockedListener.onChannelUnlocked();
        } else {
            Context context = getContext();
            // Without a listener and outside MainActivity, the channels stay unlocked but nothing
            // is played.
            if (context instanceof MainActivity != true) {
                return;
            }
            MainActivity activity = (MainActivity) context;

            activity.playChannelItem(newChannel);
            handleStateChangedToLive(activity);
        }
    }

    /**
     * Maps the key code through DPadKeyHelper, then applies keyboard-specific handling, PIN
     * auto-submit and channel navigation, in that order. Returns true only for an AOSP center
     * release or for an up or down navigation event while hosted in MainActivity.
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {
        int keyCode = DPadKeyHelper.INSTANCE.getMappedKeyCodeForDevice(keyEvent.getKeyCode());
        boolean actionUp = keyEvent.getAction() == KeyEvent.ACTION_UP;

        Context context = getContext();
        MainActivity activity = null;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }

        if (isAospKeyboard) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && actionUp) {
                onUnlockBtnClicked(passwordField, mChannelItem);
                return true;
            }
        } else if (isLeanKeyKeyboard) {
            // A LeanKey center press is not consumed; on release the input is restarted and
            // processing continues below.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (actionUp) {
                    imm.restartInput(passwordField);
                }
            }
        }

        // Submits when a number key is released and the field holds exactly PASSWORD_LENGTH
        // characters, as on releasing the fourth digit of 1234. A wrong PIN clears the field, so
        // counting starts over.
        if (DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode) && actionUp) {
            if (passwordField.getText().length() == PASSWORD_LENGTH) {
                onUnlockBtnClicked(passwordField, mChannelItem);
            }
        }

        // A Back press is left unconsumed so the caller can handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (DPadKeyHelper.INSTANCE.isUpNavigationEvent(keyCode) && activity != null) {
            // Both press and release are consumed but only the press acts, so one keystroke
            // changes the channel once; the main view is switched before the move.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(activity);
                activity.controller.nextChannel();
            }
            return true;
        }

        if (DPadKeyHelper.INSTANCE.isDownNavigationEvent(keyCode) && activity != null) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                handleStateChangedToLive(activity);
                activity.controller.previousChanel();
            }
            return true;
        }
        return false;
    }

    private void handleStateChangedToLive(MainActivity context) {
        context.changeMainView(false);
    }

    public void updateChannelLogo(ChannelItem channel) {
        ThumbnailLoadingHelper.INSTANCE.loadCenterLogo(channelLogo, channel.getImages());
    }

    public void showPassword(ChannelItem newChannel) {
        this.mChannelItem = newChannel;
        initPasswordField(passwordField);
    }

    /**
     * When a listener is set, a successful unlock calls only it instead of playing the channel
     * through MainActivity.
     */
    public void setOnChannelUnlockedListener(OnChannelUnlockedListener onChannelUnlockedListener) {
        this.onChannelUnlockedListener = onChannelUnlockedListener;
    }

    public interface OnChannelUnlockedListener {
        void onChannelUnlocked();
    }

}
