/*
 * Asks for a PIN to unlock a channel, or for the app password when no channel is given, and adapts
 * its input handling to the device's default keyboard. onCreate reads the default input method
 * once and sets at most one of two flags. onCreateView and the key listener from onResume then use
 * those flags to set up the field and pick which keys submit. Every submit path goes through
 * onDeactivatePressed. On success it reports RESULT_OK to the target fragment through
 * onActivityResult and dismisses; on failure it clears the field. In both cases it then notifies
 * the optional listener.
 */
package com.brivofen.android.ottplayer.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.helper.DPadKeyHelper;
import com.brivofen.android.ottplayer.helper.PasswordHelper;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.utils.ToastUtil;

public class ChannelPasswordDialogFragment extends DialogFragment {
    private EditText mPasswordEditText;
    /**
     * With any other keyboard both flags stay false, and submitting goes through the editor action
     * set in onCreateView.
     */
    private boolean isLeanKeyKeyboard = false;
    private boolean isAospKeyboard = false;
    private InputMethodManager imm;
    private ChannelItem currentChannel;
    private ChannelPasswordDialogFragment.OnPasswordCheckedListener onPasswordCheckListener;

    /**
     * The channel is held only in a field, not in the arguments bundle. A null channel makes the
     * check fall back to the app-wide password.
     */
    public static ChannelPasswordDialogFragment newInstance(ChannelItem channel) {
        ChannelPasswordDialogFragment fragment = new ChannelPasswordDialogFragment();
        fragment.setCurrentChannel(channel);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ChannelPasswordDialogFragment);
        // The setting holds the input method's component name with the package first. A lowercase
        // prefix match on a package name followed by a slash therefore identifies the keyboard.
        String defaultKeyboard = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultKeyboard != null) {
            defaultKeyboard = defaultKeyboard.toLowerCase();
            if (defaultKeyboard.startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true;
            } else if (defaultKeyboard.startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            }
        }
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_channel_password, container, false);

        mPasswordEditText = view.findViewById(R.id.channel_password_et_password);


        if (isLeanKeyKeyboard) {
            mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            // The existing filters are copied and a digits-only DigitsKeyListener (no sign, no
            // decimal point) is appended. With this keyboard the field therefore accepts only
            // digits, even though its input type is plain text.
            InputFilter[] filters = mPasswordEditText.getFilters();
            int oldLen = filters.length;
            InputFilter[] newFilters = new InputFilter[oldLen + 1];

            for (int i = 0; i < oldLen; i++) {
                newFilters[i] = filters[i];
            }

            newFilters[oldLen] = new DigitsKeyListener(false, false);

            mPasswordEditText.setFilters(newFilters);
            mPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }

        // The keyboard flagged by isAospKeyboard gets no editor action; for it, the center key in
        // the onResume listener submits instead.
        if (!isAospKeyboard) {
            mPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
                // event is null for soft-keyboard actions, hence the guard before reading its key
                // code. Done or a hardware Enter submits, and returning true stops further
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    onDeactivatePressed();
                    return true;
                }

                return false;
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-up events act, so each physical press submits or restarts input once.
            boolean up = event.getAction() == KeyEvent.ACTION_UP;

            if (isAospKeyboard) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && up) {
                    onDeactivatePressed();
                    return true;
                }
            } else if (isLeanKeyKeyboard) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && up) {
                    // Not consumed: the event falls through to the checks below and, unless they
                    // handle it, the listener returns false.
                    imm.restartInput(mPasswordEditText);
                }
            }
            if(DPadKeyHelper.INSTANCE.isNumberKeyEvent(keyCode) && up ){
                // Submits without a confirm press when a number key is released and the field
                // holds exactly four characters. For example, releasing a digit while the field
                // reads 1234 triggers the check; longer text does not.
                if(mPasswordEditText.getText().length()==4){
                    onDeactivatePressed();
                }
            }
            // Back is handled on key-up and consumed, so the dialog closes without the target
            // fragment or the listener being told.
            if (KeyEvent.KEYCODE_BACK == keyCode && up){
                getDialog().dismiss();
                return true;
            }
            return false;
        });
    }

    public void setOnPasswordCheckListener(OnPasswordCheckedListener listener) {
        onPasswordCheckListener = listener;
    }

    /**
     * A set channel makes the channel's PIN the only accepted value; otherwise the stored app
     * password is checked, 0000 if none was saved. For example, channel PIN 1234 with text 1234 is
     * valid, while text 123 is invalid.
     */
    private void onDeactivatePressed() {
        String passwordValue = mPasswordEditText.getText().toString();
        boolean validPassword;
        if (currentChannel != null) {
            validPassword = passwordValue.equals(currentChannel.getLockedPin());
        } else {
            validPassword = PasswordHelper.checkPassword(passwordValue);
        }
        if (validPassword) {
            // The toast and the RESULT_OK callback happen only when a target fragment is set; the
            // dialog is dismissed on success either way.
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.unlocked_channel));
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
            dismiss();
        } else {
            ToastUtil.INSTANCE.showStyledToastMessage(getActivity(), getActivity().getString(R.string.wrong_pin));
            mPasswordEditText.clearComposingText();
            mPasswordEditText.setText("");
            // The field is emptied and input restarted so the next attempt starts from a blank
            // field.
            imm.restartInput(mPasswordEditText);
        }
        // The listener hears both outcomes; on success the dialog has already been dismissed by
        // then.
        if (onPasswordCheckListener != null) {
            onPasswordCheckListener.onPasswordCheck(validPassword);
        }
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
    }

    public interface OnPasswordCheckedListener {
        void onPasswordCheck(boolean isCorrectPassword);
    }
}
