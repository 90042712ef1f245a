/*
 * Change-password form for a TV remote, built on the change chooser. The three fields are old, new
 * and repeated password, and each is masked. Next and Done on the soft keyboard move between the
 * fields, and Done submits. The server checks the request. On success the stored login token is
 * cleared and the settings screen closes. An empty focused field blocks moving on and shows a
 * toast that names that field. The LeanKey keyboard needs its input restarted whenever the center
 * key is released inside a field.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.backend.service.SubCodeException
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Locale

import retrofit2.Call

class ChangeUserPasswordView(context: Context) : AbstractChangeChooser(context) {

    private val imm: InputMethodManager

    /**
     * When the focused field is empty, Next or Done only restarts the keyboard and consumes the
     * action, so focus stays where it is. Otherwise it returns false, so the default Next
     * behaviour still moves focus.
     */
    private val mOnEditorActionListener: OnEditorActionListener =
        OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (isPasswordFieldEmpty()) {
                    imm.restartInput(v)
                    return@OnEditorActionListener true
                }
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleChangeButtonPressed()
            }
            false
        }

    /**
     * Set once from the system's default input method, whose value starts with the keyboard's
     * package followed by a slash.
     */
    private var isLeanKeyKeyboard = false
    private var isAospKeyboard = false
    init {
        imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val method =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        if (method != null) {
            if (method.lowercase(Locale.ROOT).startsWith("com.liskovsoft.leankeyboard/")) {
                isLeanKeyKeyboard = true
            } else  if (method.lowercase(Locale.ROOT).startsWith("com.android.inputmethod.latin/")) {
                isAospKeyboard = true;
            }
        }
        // Called last because the field setup installs mOnEditorActionListener, which depends on
        // imm being assigned.
        initialize()
    }

    override fun setTitles(rootView: View) {
        // The size span covers only the info text, so the old-password title appended after it
        // keeps the TextView's default size.
        val ssb = SpannableStringBuilder()
        val infoText = resources.getString(R.string.account_pass_change_info)
        ssb.append(infoText)
        ssb.setSpan(
            AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.settings_password_info_text_size)),
            0, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.append("\n \n ")
        ssb.append(
            resources.getString(R.string.settings_title_old_pass).uppercase(
                Locale.getDefault()
            )
        )

        findViewById<TextView>(R.id.changePinOldTitle).setText(ssb, TextView.BufferType.SPANNABLE)
        findViewById<TextView>(R.id.changePinNewTitle).text =
            resources.getString(R.string.settings_title_new_pass)
        findViewById<TextView>(R.id.changePinRepeatTitle).text =
            resources.getString(R.string.settings_title_repeat_pass)
    }

    override fun initInputFields(rootView: View) {
        // Masked text input with suggestions turned off, so typed passwords are not offered back.
        val TYPE_MASK: Int =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

        findViewById<EditText>(R.id.oldPinEditText)
                ?.setInputType(TYPE_MASK)

        findViewById<EditText>(R.id.newPinEditText)
            ?.setInputType(TYPE_MASK)

        findViewById<EditText>(R.id.repeatPinEditText)?.
            setInputType(TYPE_MASK)


        // Next on the first two fields and Done on the last one; the editor listener turns Done
        // into a submit.
        findViewById<EditText>(R.id.oldPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.newPinEditText).imeOptions = EditorInfo.IME_ACTION_NEXT
        findViewById<EditText>(R.id.repeatPinEditText).imeOptions = EditorInfo.IME_ACTION_DONE

        findViewById<EditText>(R.id.oldPinEditText)
            .setOnEditorActionListener(mOnEditorActionListener)
        findViewById<EditText>(R.id.newPinEditText)
            .setOnEditorActionListener(mOnEditorActionListener)
        findViewById<EditText>(R.id.repeatPinEditText)
            .setOnEditorActionListener(mOnEditorActionListener)
    }

    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_change_password_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    /**
     * The raw field texts are sent without local checks; mismatched or wrong passwords are
     * reported back by the server as subcodes.
     */
    override fun handleChangeButtonPressed() {
        val settingsChangePassObject = ChangeUserPasswordRequest(
            findViewById<EditText>(R.id.oldPinEditText).text?.toString(),
            findViewById<EditText>(R.id.newPinEditText).text?.toString(),
            findViewById<EditText>(R.id.repeatPinEditText).text?.toString()
        )

        MHApi.getInstance().changeUserPassword(object : ARestService.WrapperCallback<Void> {
            override fun success(data: Void?) {
                ToastUtil.showStyledToastMessage(context, context.getString(R.string.account_pass_change_success))
                // Stores an empty string rather than removing the key, so later reads find the
                // token present but blank.
                val editor: SharedPreferences.Editor = SharedPreferencesHelper.getAppPrefs().edit()
                editor.putString("login_token", "")
                editor.apply()
                if (context is GlobalSettingsActivity) {
                    (context as GlobalSettingsActivity).onBackPressed()
                }
            }

            override fun failure(call: Call<Void>?, t: Throwable?) {
                // Only the two known subcodes show a message; every other failure is silent.
                if (t is SubCodeException) {
                    if (t.subcode == ERROR_SUBCODE_PASSWORDS_DONT_MATCH) {
                        ToastUtil.showStyledToastMessage(context, context.getString(R.string.passwords_dont_match))
                    } else if (t.subcode == ERROR_SUBCODE_WRONG_CURRENT_PASSWORD) {
                        ToastUtil.showStyledToastMessage(context, context.getString(R.string.old_pass_dont_match))
                    }
                }
            }
        }, settingsChangePassObject)
    }

    override fun isPasswordFieldEmpty(): Boolean {
        // True only if one of the three fields has focus and is empty. For example, focus on the
        // new field with no text gives true. As a side effect, every true result shows a toast, so
        // each blocked down-key press or Next action shows it again.
        var result =
            findViewById<EditText>(R.id.oldPinEditText)?.isFocused == true && findViewById<EditText>(
                R.id.oldPinEditText
            )?.text?.length == 0 ||
                    findViewById<EditText>(R.id.newPinEditText)?.isFocused == true && findViewById<EditText>(
                R.id.newPinEditText
            )?.text?.length == 0 ||
                    findViewById<EditText>(R.id.repeatPinEditText)?.isFocused == true && findViewById<EditText>(
                R.id.repeatPinEditText
            )?.text?.length == 0
        if (result) {
            showPasswordToast()
        }
        return result
    }

    private fun showPasswordToast() {
        // Chooses the message for the focused field. The generic fallback applies only when no
        // field has focus, which the one caller never allows.
        val messageId: Int =
            if (findViewById<EditText>(R.id.oldPinEditText)?.isFocused == true) {
                R.string.settings_toast_old_pass
            } else if (findViewById<EditText>(R.id.newPinEditText)?.isFocused == true) {
                R.string.settings_toast_new_pass
            } else if (findViewById<EditText>(R.id.repeatPinEditText)?.isFocused == true) {
                R.string.settings_toast_repeat_pass
            } else {
                R.string.please_enter_pass
            }
        ToastUtil.showStyledToastMessage(context, resources.getString(messageId))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isLeanKeyKeyboard) {
            // LeanKey keyboard: restart input when the center key is released in a password field
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP) {
                // Restarts input only when focus is on one of the three password fields, not on
                // the button.
                val focusedView = this.findFocus()
                if (listOf(
                        findViewById<EditText>(R.id.oldPinEditText),
                        findViewById<EditText>(R.id.newPinEditText),
                        findViewById<EditText>(R.id.repeatPinEditText)
                    )
                        .contains(focusedView)
                ) {
                    imm.restartInput(focusedView)
                }
            }
        }
        // The base class still applies its down-key block for empty fields.
        return super.dispatchKeyEvent(event)
    }
}
