/*
 * Tests ChangePasswordActivity for both PIN and password changes, each test on a new
 * SettingsStandIn whose server starts with PIN 0000 and the user demo with password demo123.
 * open() passes the ChangeSettingType extra. fill() types into the three fields and clicks the
 * button. Outcomes are read from the latest Robolectric toast and from the server through
 * SettingsStandIn.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings.change_pin

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsStandIn
import com.brivofen.android.ottplayer.leanback.launcher.settings.SettingsStandIn.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Changing the locked-channel PIN and the account password (ChangePasswordActivity). */
@RunWith(RobolectricTestRunner::class)
class ChangePasswordActivityTest {
    private lateinit var standIn: SettingsStandIn
    private val context: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn = SettingsStandIn()
    }

    @After
    fun tearDown() = standIn.stop()

    private fun open(type: ChangeSettingType): ChangePasswordActivity {
        // The type is passed under the extra key change_setting_type.
        val intent = Intent(context, ChangePasswordActivity::class.java).putExtra("change_setting_type", type)
        return Robolectric.buildActivity(ChangePasswordActivity::class.java, intent).setup().get()
    }

    private fun ChangePasswordActivity.fill(old: String, new: String, repeat: String) {
        findViewById<EditText>(R.id.oldPinEditText).setText(old)
        findViewById<EditText>(R.id.newPinEditText).setText(new)
        findViewById<EditText>(R.id.repeatPinEditText).setText(repeat)
        // The click comes after all three fields are set, so the activity checks the complete
        // input.
        findViewById<Button>(R.id.changePinViewButton).performClick()
    }

    /**
     * Rethrows a timeout with the expected toast text and the latest toast, so a failure shows
     * what appeared instead.
     */
    private fun waitForToast(text: Int) = try {
        waitFor { ShadowToast.getTextOfLatestToast()?.toString() == context.getString(text) }
    } catch (e: AssertionError) {
        throw AssertionError("expected toast \"${context.getString(text)}\", latest: ${ShadowToast.getTextOfLatestToast()}")
    }

    @Test
    fun newPinIsSavedWhenOldPinIsRightAndNewOneRepeated() {
        open(ChangeSettingType.Pin).fill("0000", "1234", "1234")
        waitForToast(R.string.pin_change_succes)
        // The server is polled until it holds the new PIN.
        waitFor { standIn.pin() == "1234" }
    }

    @Test
    fun wrongOldPinChangesNothing() {
        open(ChangeSettingType.Pin).fill("9999", "1234", "1234")
        waitForToast(R.string.old_pin_not_valid)
        // Checked right after the toast: the server still holds the initial PIN.
        assertEquals("0000", standIn.pin())
    }

    @Test
    fun newPinsThatDifferChangeNothing() {
        open(ChangeSettingType.Pin).fill("0000", "1234", "4321")
        waitForToast(R.string.new_pin_not_valid)
        assertEquals("0000", standIn.pin())
    }

    @Test
    fun anEmptyPinFieldKeepsTheFocusAndAsksForThePin() {
        val screen = open(ChangeSettingType.Pin)
        val old = screen.findViewById<EditText>(R.id.oldPinEditText)
        old.requestFocus()
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // With the old PIN empty, DPAD_DOWN is consumed (true), focus stays on the field, and a
        // toast asks for the old PIN.
        assertTrue(screen.window.decorView.dispatchKeyEvent(down))
        assertTrue(old.isFocused)
        assertEquals(context.getString(R.string.settings_toast_old_pin), ShadowToast.getTextOfLatestToast()?.toString())
    }

    @Test
    fun passwordChangeNeedsTheCurrentPasswordAndThenLogsInWithTheNewOne() {
        val screen = open(ChangeSettingType.Password)
        screen.fill("wrong", "secret1", "secret1")
        waitForToast(R.string.old_pass_dont_match)

        // Set back to the same 0 that SettingsStandIn sets at start, before the second attempt's
        // toast is awaited.
        com.brivofen.android.ottplayer.utils.ToastUtil.toastTimestamp = 0
        screen.fill("demo123", "secret1", "secret1")
        waitForToast(R.string.account_pass_change_success)
        // After the change, the old password fails to log in (null) and the new one succeeds.
        assertNull(login("demo123"))
        assertNotNull(login("secret1"))
    }

    /**
     * SettingsStandIn.call returns null when the login callback reports failure.
     */
    private fun login(password: String): LoginResponse? =
        SettingsStandIn.call { MHApi.getInstance().login(it, "demo", password, false) }
}
