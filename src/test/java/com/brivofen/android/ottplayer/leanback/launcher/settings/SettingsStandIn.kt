/*
 * Sets up a BackendServer and the app's process-wide state for one settings test. It also gives
 * helpers that wait for asynchronous REST callbacks and that find list rows by their text.
 * Construction clears the app prefs, points base_url and MHApi at the server, logs in through
 * MHApi and resets ChannelController and ToastUtil, so it must be built before any screen opens.
 * call() turns a callback-based request into a return value by running the main looper until one
 * of the two callbacks fires.
 */
package com.brivofen.android.ottplayer.leanback.launcher.settings

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import backendstub.BackendServer
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.login.StandIn
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.ToastUtil
import retrofit2.Call
import java.io.File

/**
 * The stand-in backend for one test: base_url points at it, the app's REST client is made for it
 * and the user is logged in through the app's own login call.
 */
class SettingsStandIn(user: String = "demo", password: String = "demo123") {
    /**
     * Port 0 lets the server pick a free port.
     */
    val server: BackendServer = BackendServer.start(0, File("stubs/backend-data"))

    init {
        StandIn.answersOnMainThread()
        // clear() drops any login or setting stored by earlier tests before base_url is set.
        SharedPreferencesHelper.getAppPrefs().edit().clear()
            .putString("base_url", server.apiBaseUrl()).commit()
        AuthenticationManager.getInstance().loginData = null
        MHApi.init(server.apiBaseUrl(), true)
        val login = call<LoginResponse> { MHApi.getInstance().login(it, user, password, false) }
        // If the login call fails, login is null and the !! fails construction.
        AuthenticationManager.getInstance().loginData = LoginDataWrapper(login!!.data)
        // Process-wide state the screens read, as a fresh start has it.
        ChannelController.defaultSettings = DefaultSettings()
        // 300 000 ms (five minutes) is the starting unlock period; SettingsActivityTest expects
        // 600 000 after choosing ten minutes.
        ChannelController.unlockChannelPeriod = 300000L
        ToastUtil.toastTimestamp = 0
    }

    fun stop() = server.stop()

    /** Default tracks as the stand-in answers them on users/me. */
    fun defaults(): DefaultSettings =
        call<DefaultSettingsResponse> { MHApi.getInstance().getGlobalSettings(it) }!!.data!!

    /** The PIN the stand-in keeps for locked channels (users/me/channelSettings). */
    fun pin(): String? =
        call<ChannelDefaultPinWrapper> { MHApi.getInstance().getUserPin(it) }!!.data.settingsPin

    companion object {
        /** Runs the main looper until the condition holds; the network threads go on meanwhile. */
        fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean) = StandIn.waitFor(condition, timeoutMillis)

        /**
         * Success and failure both set done, so waitFor returns for either. A failed call and a
         * null response both give null. If neither callback runs within 5000 ms, waitFor fails.
         */
        fun <T> call(request: (ARestService.WrapperCallback<T>) -> Unit): T? {
            var done = false
            var result: T? = null
            request(object : ARestService.WrapperCallback<T> {
                override fun success(response: T?) {
                    result = response
                    done = true
                }

                override fun failure(call: Call<T>?, t: Throwable?) {
                    done = true
                }
            })
            waitFor { done }
            return result
        }

        /** The row of a list whose text (anywhere in it) is [text]. */
        fun RecyclerView.rowWithText(text: String): View {
            // Only the attached children of the RecyclerView are searched, so a row that is not
            // laid out is never found.
            waitFor { (0 until childCount).any { hasText(getChildAt(it), text) } }
            return (0 until childCount).map { getChildAt(it) }.first { hasText(it, text) }
        }

        /**
         * Recurses through ViewGroups; a TextView matches only when its whole text equals text.
         */
        private fun hasText(view: View, text: String): Boolean = when (view) {
            is android.widget.TextView -> view.text.toString() == text
            is ViewGroup -> (0 until view.childCount).any { hasText(view.getChildAt(it), text) }
            else -> false
        }
    }
}
