/*
 * Lets the user change a four-digit PIN through three password fields: old, new and repeated. The
 * constructor picks keyboard handling from the system default input method. That choice shapes the
 * field input types, whether the editor action listener is attached, and how key events are
 * dispatched. On DONE in the last field, handleChangeButtonPressed fetches the stored PIN from the
 * backend and checks the typed fields against it. If they match, it saves the new PIN, updates
 * ChannelController and leaves GlobalSettingsActivity when that is the host context. A focused
 * field that is incomplete blocks NEXT and DONE and shows a toast.
 */
package com.brivofen.android.ottplayer.leanback.channelsmenu.settings

import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.utils.ToastUtil

import java.util.Locale

import retrofit2.Call

class CustomChangePinView(context: Context) : AbstractChangeChooser(context) {
    /**
     * Set at most once in init from the default input method id, then read by initInputFields and
     * dispatchKeyEvent.
     */
    private var isLeanKeyKeyboard = false
    private var isAospKeyboard = false
    private val imm: InputMethodManager by lazy {
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    // Declared before init, which wires it to the fields through initialize().
    private val mOnEditorActionListener by lazy { TextView.OnEditorActionListener { v, actionId, _ ->
        var handled = false
        // NEXT or DONE on a field that does not hold exactly MAX_NUMBERS_PIN characters is
        // consumed and input is restarted, so focus stays. A full field on NEXT returns false and
        // lets the system move on, while DONE submits.
        if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
            if (isPasswordFieldEmpty()) {
                imm.restartInput(v)
                handled = true
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleChangeButtonPressed()
            }
        }
        return@OnEditorActionListener handled
    } }

    init {
        // The id is lowercased with Locale.ROOT so the prefix checks do not depend on the device
        // locale. A null setting leaves both flags false.
        val inputProviderName = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.DEFAULT_INPUT_METHOD)?.lowercase(Locale.ROOT)
        if (inputProviderName != null) {
            if (inputProviderName.startsWith("com.liskovsoft.leankeyboard/"))
                isLeanKeyKeyboard = true
            else if (inputProviderName.startsWith("com.android.inputmethod.latin/"))
                isAospKeyboard = true
        }
        // Runs after the flags are set, so the input setup done through initialize() sees the
        // detected keyboard.
        initialize()
    }

    override fun setTitles(rootView: View) {
        findViewById<TextView>(R.id.changePinOldTitle).text = resources.getString(R.string.settings_title_old_pin)
        findViewById<TextView>(R.id.changePinNewTitle).text = resources.getString(R.string.settings_title_new_pin)
        findViewById<TextView>(R.id.changePinRepeatTitle).text = resources.getString(R.string.settings_title_repeat_pin)
    }

    override fun initInputFields(rootView: View) {
        val oldPin: EditText = (findViewById<EditText>(R.id.oldPinEditText))
        val newPin: EditText = (findViewById<EditText>(R.id.newPinEditText))
        val repeatPin: EditText = (findViewById<EditText>(R.id.repeatPinEditText))

        val editTextList: Array<EditText?> = arrayOf(oldPin, newPin, repeatPin)

        for (editText in editTextList) {
            // Numeric password input for each field. When isAospKeyboard is set, no editor action
            // listener is attached, so NEXT and DONE get default handling.
            editText!!.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            if (!isAospKeyboard) editText.setOnEditorActionListener(mOnEditorActionListener)
            // setMaxLength replaces the field's filters, so it must run before the digit filter is
            // appended below.
            setMaxLength(editText)
        }

        oldPin.imeOptions = EditorInfo.IME_ACTION_NEXT
        newPin.imeOptions = EditorInfo.IME_ACTION_NEXT
        repeatPin.imeOptions = EditorInfo.IME_ACTION_DONE

        if (isLeanKeyKeyboard) {
            // LeanKeyboard: text password input, restricted to digits by an extra filter
            for (editText in editTextList) {
                // The text class replaces the numeric one here, so digits are enforced only by the
                // DigitsKeyListener filter.
                editText!!.inputType = (InputType.TYPE_CLASS_TEXT
                        or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)

                var originalFilter = editText.filters
                // Copies the existing filters and appends one more. With the single length filter
                // from setMaxLength, the array grows from 1 to 2, with the digits filter at index
                // 1, so the 4-character limit is kept.
                val filters = arrayOfNulls<InputFilter>(originalFilter.size + 1)
                for (i in 0..originalFilter.size - 1) {
                    filters[i] = originalFilter[i]
                }
                filters[originalFilter.size] = DigitsKeyListener(false, false)
                editText.filters = filters
            }
        }
    }

    /**
     * Overwrites any filters the field had with one length filter of MAX_NUMBERS_PIN; a null view
     * is skipped.
     */
    private fun setMaxLength(textView: TextView?) {
        val fArray = arrayOfNulls<InputFilter>(1)
        fArray[0] = InputFilter.LengthFilter(MAX_NUMBERS_PIN)
        textView?.filters = fArray
    }

    override fun getViewTitle(): String {
        return resources.getString(R.string.settings_pin_title)
    }

    override fun getViewImage(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.ic_password_focus)
    }

    override fun handleChangeButtonPressed() {
        // Read before the request is sent, while the old and repeat fields are read later in
        // validFields, when the response arrives.
        val newPin = findViewById<EditText>(R.id.newPinEditText)?.text.toString()
        MHApi.getInstance().getUserPin(object : ARestService.WrapperCallback<ChannelDefaultPinWrapper> {
            override fun success(response: ChannelDefaultPinWrapper?) {
                // The stored settingsPin takes precedence, and defaultPin is compared only when it
                // is null. A null response leaves oldPin null, so the comparison with the typed
                // text fails.
                val oldPin = response?.data?.settingsPin ?: response?.data?.defaultPin

                if (validFields(oldPin, newPin)) {
                    MHApi.getInstance().saveUserPin(GlobalChannelSettings(newPin))
                    ChannelController.updateGlobalChannelPin(newPin)

                    if (context is GlobalSettingsActivity)
                        (context as GlobalSettingsActivity).onBackPressed()
                }
            }

            // A failed fetch shows nothing and leaves the fields as they are.
            override fun failure(call: Call<ChannelDefaultPinWrapper>?, t: Throwable?) { }
        })
    }

    /**
     * Compares the typed old PIN with the stored one, then the new field with the repeat field,
     * showing one toast per outcome. Example: with stored 1234, typed old 1234 and new 5678, a
     * repeat of 5679 gives the new-PIN toast and false, while a repeat of 5678 gives the success
     * toast and true.
     */
    private fun validFields(oldPin: String?, newPin: String?): Boolean {
        var fieldsValid = true

        val enteredOldPin = findViewById<EditText>(R.id.oldPinEditText)?.text.toString()
        if (enteredOldPin != oldPin) {
            val wrongOldPasswordText = context.getString(R.string.old_pin_not_valid)
            ToastUtil.showStyledToastMessage(context, wrongOldPasswordText)
            fieldsValid = false
        } else {
            val enteredNewPin = findViewById<EditText>(R.id.repeatPinEditText)?.text.toString()
            if (newPin != enteredNewPin) {
                fieldsValid = false
                val invalidNewPinText = context.getString(R.string.new_pin_not_valid)
                ToastUtil.showStyledToastMessage(context, invalidNewPinText)
            } else if (enteredOldPin == oldPin && enteredNewPin == newPin) {
                fieldsValid = true
                val pinChangedSuccessfully = context.getString(R.string.pin_change_succes)
                ToastUtil.showStyledToastMessage(context, pinChangedSuccessfully)
            }
        }

        return fieldsValid
    }

    /**
     * True when the focused PIN field does not hold exactly MAX_NUMBERS_PIN characters, and then
     * the matching toast is shown; for example "12" has length 2, not 4. With no PIN field focused
     * it returns false.
     */
    override fun isPasswordFieldEmpty(): Boolean {
        var isPasswordEmpty = false
        if (findViewById<EditText>(R.id.oldPinEditText)?.isFocused == true)
            isPasswordEmpty = findViewById<EditText>(R.id.oldPinEditText)?.text?.length != MAX_NUMBERS_PIN
        else if (findViewById<EditText>(R.id.newPinEditText)?.isFocused == true)
            isPasswordEmpty = findViewById<EditText>(R.id.newPinEditText)?.text?.length != MAX_NUMBERS_PIN
        else if (findViewById<EditText>(R.id.repeatPinEditText)?.isFocused == true)
            isPasswordEmpty = findViewById<EditText>(R.id.repeatPinEditText)?.text?.length != MAX_NUMBERS_PIN

        if (isPasswordEmpty) {
            showPasswordToast()
        }

        return isPasswordEmpty
    }

    private fun showPasswordToast() {
        // Picks the toast for whichever field has focus and falls back to a generic prompt.
        val toastMessageId = when {
            findViewById<EditText>(R.id.oldPinEditText)?.isFocused ?: false -> R.string.settings_toast_old_pin
            findViewById<EditText>(R.id.newPinEditText)?.isFocused ?: false -> R.string.settings_toast_new_pin
            findViewById<EditText>(R.id.repeatPinEditText)?.isFocused ?: false -> R.string.settings_toast_repeat_pin
            else -> R.string.please_enter_pass
        }
        ToastUtil.showStyledToastMessage(context, resources.getString(toastMessageId))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isAospKeyboard) {
            // DPAD_CENTER releases are consumed on any view except the change button, so they
            // never reach the fields.
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP
                && !findViewById<Button>(R.id.changePinViewButton).isFocused) {
                return true
            }
        } else if (isLeanKeyKeyboard) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.action == KeyEvent.ACTION_UP) {
                // LeanKeyboard: restart input on the focused PIN field
                val focusView = this.findFocus()
                // Restarts input only when focus is on one of the three PIN fields; the event
                // still goes on to super.
                if (listOf<TextView?>(
                        findViewById<EditText>(R.id.oldPinEditText),
                        findViewById<EditText>(R.id.newPinEditText),
                        findViewById<EditText>(R.id.repeatPinEditText)
                    ).contains(focusView)) {
                    imm.restartInput(focusView)
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }
}
