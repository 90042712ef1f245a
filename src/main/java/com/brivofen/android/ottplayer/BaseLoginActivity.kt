/*
 * Drives a login screen: a background task fetches a remote configuration, stores the API base
 * URL, and hands it to the subclass to start the API and auto-login. Logins run through Failsafe
 * with a shared retry policy. A successful login saves the credentials, token and expiry, then
 * asks the subclass to check for database updates while a progress bar advances in animated steps.
 * Update results arrive as sticky EventBus events on the main thread, and a finished update
 * launches MainActivity. EventBus registration is made in onResume and undone in onPause, which
 * also cancels the configuration task.
 */
package com.brivofen.android.ottplayer

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.brivofen.android.ottplayer.backend.ConfigResponse
import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseActivity
import com.brivofen.android.ottplayer.databasemodule.DBManager
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFailedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateProgressEvent
import com.brivofen.android.ottplayer.helper.DPadKeyHelper
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.ExitAppUtil
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.distribute.DistributeListener
import com.microsoft.appcenter.distribute.ReleaseDetails
import com.microsoft.appcenter.distribute.UpdateAction

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.AsyncFailsafe
import net.jodah.failsafe.Failsafe
import net.jodah.failsafe.FailsafeException
import net.jodah.failsafe.RetryPolicy

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

abstract class BaseLoginActivity : BaseActivity() {

    var progressBar: ProgressBar? = null
    private var progressAnimator: ObjectAnimator? = null

    /**
     * Running total of the progress bar's target value. Each animateProgress call adds its step to
     * it, and the failure handler snaps the bar back to it.
     */
    private var finalProgress: Int = 0

    /**
     * Digit sequence that switches to dev mode when typed on the login button. It starts as the
     * built-in default and is replaced by the configuration's devPIN once the configuration is
     * downloaded.
     */
    protected var loginDevCode: String?
    protected val appsPreferences: SharedPreferences = SharedPreferencesHelper.getAppPrefs()
    /**
     * Holds the login request time, capped at 500 ms, that onLoginSuccess uses for its first
     * progress step.
     */
    private var approximateRequestTime: Long = 250

    protected var userNameInput: EditText? = null
    protected var passwordInput: EditText? = null
    protected var loginButton: Button? = null
    protected var accountTextView: TextView? = null

    /**
     * Kept so onPause can cancel a configuration download that is still running.
     */
    private var urlsAsyncTask: DownloadConfigAsync? = null

    /**
     * Collects the digits typed on the login button. Together with lastLoginButtonInputTime, it
     * lets a pause of more than 3 seconds start a new sequence.
     */
    private val loginFocusKeyBuilder = StringBuilder()
    private var lastLoginButtonInputTime: Long = 0


    init {
        this.loginDevCode = "820105"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers the loading trace here. onLoginSuccess starts it and onStop stops it.
        TraceHelper.addNewTrace(LOADING_TRACE)
    }

    /**
     * Only IOExceptions are retried. The delay starts at 1 s and doubles up to a 32 s cap, so the
     * waits run 1, 2, 4, 8, 16, 32 s, until 60 s in total have passed. Both the login and the
     * configuration download use this policy.
     */
    protected val mRetryPolicy = RetryPolicy()
        .retryOn(IOException::class.java)
        .withBackoff(1, 32, TimeUnit.SECONDS)
        .withMaxDuration(60, TimeUnit.SECONDS)

    /**
     * Each of the three error dialogs cannot be dismissed except through OK, which calls
     * finishActivity.
     */
    protected open fun onInvalidResponse() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_server_response)
            .setPositiveButton(R.string.ok) { _, _ -> finishActivity() }
            .show()
    }

    protected open fun onNetworkFailure() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.no_internet_connection)
            .setPositiveButton(R.string.ok) { _, _ -> finishActivity() }
            .show()
    }

    protected open fun onUnhandledException(t: Throwable) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(t.localizedMessage)
            .setPositiveButton(R.string.ok) { _, _ -> finishActivity() }
            .show()
    }

    @SuppressWarnings("PMD")
    private fun onLoginSuccess(username: String, password: String, result: LoginDataWrapper, elapsedTimeMillis: Long) {
        TraceHelper.getTrace(LOADING_TRACE)?.start()

        // The username, password and access token go through SecuredSharedPrefsHelper. The last
        // username is kept as a plain preference below.
        SecuredSharedPrefsHelper.putSecureString("loginUsername", username, this, appsPreferences)
        SecuredSharedPrefsHelper.putSecureString("loginPassword", password, this, appsPreferences)
        SecuredSharedPrefsHelper.putSecureString(
            "login_token",
            result.accessToken,
            this,
            appsPreferences
        )

        val lastUsername: String? = appsPreferences.getString(
            "lastUsername", null)

        if (username != lastUsername) {
            appsPreferences.edit().putString("lastUsername", username).apply()
        }

        // clean password field, when logged in
        val pwTmp: EditText? = passwordInput
        pwTmp?.setText("")

        // save token expire time
        val expireTime = (ServerTimeHelper.getCurrentTime()
                + result.expiresIn.toLong() * 1000L)
        appsPreferences.edit().putLong("token_expire_time", expireTime).apply()

        val authManager = AuthenticationManager.getInstance()
        authManager.setLoginData(result)

        checkForDbUpdates()

        // The first progress step is 10 points, animated over the login's elapsed time capped at
        // 500 ms. A login that took 800 ms animates 0 to 10 over 500 ms; one that took 200 ms
        // animates over 200 ms.
        val aprxTime: Long  = if (elapsedTimeMillis > 500)
            500
        else
            elapsedTimeMillis
        approximateRequestTime = aprxTime
        animateProgress(10, aprxTime)
    }

    /**
     * An IOException counts as a network failure, since the retry policy has already given up on
     * it. A BadRequestException is routed by the error body's subcode: subcodes 200001 and 200036
     * go to their own abstract handlers, and any other subcode goes to onBadRequest. A bad request
     * without a body is treated as an invalid response. Everything else shows the throwable's
     * message.
     */
    private fun onLoginFailure(t: Throwable) {

        if (t is IOException) {
            onNetworkFailure()

        } else if (t is BadRequestException) {
            val errorBody: ErrorBody? = t.errorBody

            if (errorBody == null) {
                onInvalidResponse()

            } else {
                val subcode = errorBody.getSubcode()

                when (subcode) {
                    (200001) -> onInvalidEmailAddress()

                    (200036) -> onWrongCredentials()

                    else -> onBadRequest(errorBody.getSubcode(), errorBody.getDescription() ?: "")
                }
            }

        } else {
            onUnhandledException(t)
        }
    }

    protected fun executeLoginWithUsernameAndPassword(username: String, password: String) {
        // Each login creates a new single-thread scheduler; the success and failure callbacks
        // touch views and dialogs, so they are handed to the main thread.
        val scheduler = Executors.newScheduledThreadPool(1)
        // getAsync hands each attempt an AsyncExecution. LoginCallback then either completes it or
        // asks it to retry under mRetryPolicy, so only the final outcome reaches onSuccess or
        // onFailure.
        Failsafe.with<LoginResponse>(mRetryPolicy)
            .with(scheduler)
            .onSuccess { responseData, executionContext -> scheduler.shutdown(); runOnUiThread {
                onLoginSuccess(username, password, LoginDataWrapper(responseData!!.data),
                    executionContext!!.elapsedTime.toMillis()) } }
            .onFailure { t -> scheduler.shutdown(); runOnUiThread { onLoginFailure(t!!) } }
            .getAsync { e ->
                MHApi.getInstance().login(LoginCallback(e!!), username, password, false) }
    }

    /**
     * Jumps the bar to the current total, cancelling any running animation, then animates from the
     * old total to the new one. For example, with a total of 10, animateProgress(20, 300) animates
     * 10 to 30 over 300 ms and leaves finalProgress at 30.
     */
    private fun animateProgress(progress: Int, duration: Long) {
        setLoadingProgress(finalProgress)
        this.finalProgress += progress
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", this.finalProgress - progress, this.finalProgress)
        progressAnimator!!.setDuration(duration)
        progressAnimator!!.interpolator = LinearInterpolator()
        progressAnimator!!.start()
    }

    private fun setLoadingProgress(progress: Int) {
        if (progressAnimator != null) {
            progressAnimator!!.cancel()
        }
        progressBar?.progress = progress
    }

    protected fun goToTelevision() {
        // App Center is started only once, and only when the stored hockey_app_id consists of
        // exactly 32 hex digits.
        if (!AppCenter.isConfigured()) {
            val hockeyAppId = appsPreferences.getString(
                "hockey_app_id", null)

            if (hockeyAppId!= null && hockeyAppId.matches("[a-fA-F0-9]{8}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{4}[a-fA-F0-9]{12}".toRegex())) {
                Distribute.disableAutomaticCheckForUpdate()
                Distribute.setListener(object : DistributeListener {
                    val mHandler = Handler(Looper.getMainLooper())
                    // Returning false for a mandatory release leaves it to the SDK's own handling.
                    // Optional releases are postponed on the main thread, and returning true tells
                    // the SDK the listener has handled them.
                    override fun onReleaseAvailable(activity: Activity?, releaseDetails: ReleaseDetails?): Boolean {
                        if (releaseDetails == null) {
                            return false
                        }
                        if (releaseDetails.isMandatoryUpdate) {
                            return false
                        }
                        mHandler.post { Distribute.notifyUpdateAction(UpdateAction.POSTPONE) }
                        return true
                    }

                    override fun onNoReleaseAvailable(activity: Activity?) {}
                })
                // Regroups the 32 hex digits as 8-4-4-4-12 with dashes, giving the identifier
                // layout App Center expects.
                val details = String.format(
                    "%s-%s-%s-%s-%s",
                    hockeyAppId.substring(0, 8),
                    hockeyAppId.substring(8, 12),
                    hockeyAppId.substring(12, 16),
                    hockeyAppId.substring(16, 20),
                    hockeyAppId.substring(20)
                )
                AppCenter.start(application, details, Distribute::class.java)
            }
        }
        val mainIntent = Intent(this, MainActivity::class.java)

        val data = intent

        val extras = data.extras
        if (extras != null) {
            // The channel extras are forwarded only as a pair. When either is missing,
            // MainActivity gets neither. start falls back to 0.
            if (extras.containsKey("chan_id") && extras.containsKey("start")) {
                mainIntent.putExtra("chan_id", data.getStringExtra("chan_id"))
                mainIntent.putExtra("start", data.getLongExtra("start", 0))
            }
        }
        startActivity(mainIntent)
    }

    abstract fun onBadRequest(code: Int, description: String)

    abstract fun onInvalidEmailAddress()

    abstract fun onWrongCredentials()

    abstract fun checkForDbUpdates()

    abstract fun initMhApiAndStartAutoLogin(baseUrl: String)

    /**
     * Key handling is off once App Center is configured. Otherwise each first digit press (no
     * repeats) is consumed and appended to the buffer. Because the buffer is compared exactly, a
     * wrong digit can match again only after a pause of more than 3 seconds has cleared it. On a
     * match, the dev flag is saved, the button is disabled and the configuration is downloaded
     * again with the dev query.
     */
    protected fun onLoginButtonKeyEvent(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (AppCenter.isConfigured()) {
            return false
        }
        if (DPadKeyHelper.isNumberKeyEvent(event.getKeyCode())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (System.currentTimeMillis() - lastLoginButtonInputTime > 3000) {
                    loginFocusKeyBuilder.delete(0, loginFocusKeyBuilder.length)
                }
                lastLoginButtonInputTime = System.currentTimeMillis()
                // key codes of digits 0-9 start at 7
                val c = keyCode - 7
                loginFocusKeyBuilder.append(c)
                if (loginFocusKeyBuilder.toString() == loginDevCode) {
                    SharedPreferencesHelper.getAppPrefs().edit().putBoolean("IS_DEV", true).apply()
                    v.setEnabled(false)
                    updateAccountText()
                    Toast.makeText(this, R.string.msg_switch_to_dev, Toast.LENGTH_LONG).show()
                    downloadConfig()
                }
                return true
            }
        }
        return false
    }

    protected fun downloadConfig() {
        urlsAsyncTask = DownloadConfigAsync()
        urlsAsyncTask!!.execute()
    }

    protected inner class DownloadConfigAsync : AsyncTask<Void, Void, ConfigResponse?>() {
        /**
         * Runs off the main thread. A null return covers both a download that exhausted the retry
         * policy (the FailsafeException is swallowed) and a body that could not be read or parsed.
         */
        override fun doInBackground(vararg args: Void): ConfigResponse? {
            var configUrl = "https://config.ottservice.example/v1/android/config"
            if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false)) {
                configUrl += "?env=dev"
            }
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(configUrl)
                .build()
            var response: Response? = null
            try {
                response = Failsafe
                    .with<Response>(mRetryPolicy)
                    .get(Callable { FirebasePerfOkHttpClient.execute(client.newCall(request)) })

            } catch (ignored: FailsafeException) {
            }

            if (response == null) {
                return null
            }

            var config: ConfigResponse? = null

            var json: String?
            try {
                json = response.body()?.string()
                // The TypeToken gives Gson the full target type, so the body is parsed straight
                // into ConfigResponse.
                val configType = object : TypeToken<ConfigResponse>() {}.type

                config = Gson().fromJson(json, configType)

            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return config
        }

        override fun onPostExecute(result: ConfigResponse?) {
            // With no new configuration, the last stored base_url is used, and an empty default
            // ends in app exit below.
            val baseUrl: String?

            if (result == null) {
                baseUrl = appsPreferences.getString("base_url", "")

            } else {
                val oldDevCode = appsPreferences.getBoolean("IS_DEV", false)

                // An empty or missing devPIN falls back to the built-in default, so the dev
                // sequence is never blank.
                loginDevCode = result.data.devPIN
                if (loginDevCode == null || loginDevCode == "") {
                    loginDevCode = "820105"
                }

                ServerTimeHelper.onServerTimeReceived(result.data.serverTime)

                val timestamp = System.currentTimeMillis()
                val editor = appsPreferences.edit()
                baseUrl = result.data.baseUrl + "/" + result.data.apiVersion + "/"
                editor.putString("base_url", baseUrl)
                editor.putLong("base_url_last_timestamp", timestamp)
                editor.putString("loginDomain", result.data.loginDomain)
                editor.putString("hockey_app_id", result.data.hockeyAppId)
                // Saved with commit rather than apply, so the values are on disk before the
                // subclass starts the API with them. The same values are mirrored into the
                // database config.
                editor.commit()

                val config = ConfigDbModel(
                    baseUrl,
                    timestamp,
                    result.data.loginDomain,
                    result.data.hockeyAppId
                )

                DBManager.getInstance(this@BaseLoginActivity).updateConfig(config)
            }
            if (baseUrl.isNullOrEmpty()) {

                ToastUtil.showStyledToastMessage(
                    this@BaseLoginActivity,
                    getString(R.string.no_internet_connection)
                )
                ExitAppUtil.exitApp(this@BaseLoginActivity)

            } else {
                // "/v1/" is appended unless the URL already ends with it. The login button,
                // disabled by the dev switch, is enabled again once the API is set up.
                initMhApiAndStartAutoLogin(
                    if (!baseUrl.endsWith("/v1/"))
                        "$baseUrl/v1/"
                    else
                        baseUrl
                )
                loginButton?.setEnabled(true)
            }
        }
    }

    override fun shouldUseDefaultOpenMenu(): Boolean {
        return false
    }

    private fun updateAccountText() {
        if (accountTextView == null) {
            return
        }
        // The account label shows the dev text whenever the dev flag is set, so it reflects a
        // switch made on this screen or earlier.
        val id = if (SharedPreferencesHelper.getAppPrefs().getBoolean("IS_DEV", false))
            R.string.dev_account
        else
            R.string.account
        accountTextView!!.setText(id)
    }

    override fun onPause() {

        if (MHApi.isInitialized()) {
            MHApi.getInstance().unregisterActivity()
        }

        // Cancelling with interruption stops an in-progress download when the screen is left, so
        // onPostExecute does not run for it.
        if (urlsAsyncTask != null) {
            if (!urlsAsyncTask!!.isCancelled) {
                urlsAsyncTask!!.cancel(true)
            }
        }
        super.onPause()

        // The isRegistered check guards against unregistering when onResume's registration never
        // happened.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onStart() {
        super.onStart()
        updateAccountText()
    }

    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        TraceHelper.stopTrace(LOADING_TRACE)
    }

    /**
     * Bridges a Retrofit-style callback to Failsafe. A response passed to success completes the
     * async execution. A failure passes the throwable to retry, which runs another attempt if the
     * policy allows or ends the execution with that failure.
     */
    class LoginCallback(e: AsyncExecution) : FailsafeWrapperCallback<LoginResponse>(e) {

        override fun success(result: LoginResponse) {
            complete(result)
        }

        override fun failure(call: Call<LoginResponse>, t: Throwable) {
            retry(t)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onDbUpdateFinished(e: DbUpdateFinishedEvent) {

        // The events are sticky, so they still reach this screen if posted while it was paused.
        // Removing them stops them being delivered again on the next onResume.
        EventBus.getDefault().removeStickyEvent(e)
        setLoadingProgress(100)
        goToTelevision()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onDbUpdateFailed(event: DbUpdateFailedEvent) {

        EventBus.getDefault().removeStickyEvent(event)
        // Cancels any running animation and leaves the bar at the total reached so far before the
        // error dialog appears.
        setLoadingProgress(finalProgress)

        val t = event.throwable

        if (t is IOException) {
            onNetworkFailure()

        } else {
            onUnhandledException(t)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProgressEvent(event: DbUpdateProgressEvent) {
        // Each update step adds its own progress and duration to the running total.
        animateProgress(event.progress, event.duration)
    }
}
