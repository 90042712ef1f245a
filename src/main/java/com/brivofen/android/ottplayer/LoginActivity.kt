/*
 * Runs the login screen: on start it waits up to 60 seconds for a network with internet capability
 * and then calls downloadConfig, and the overridden initMhApiAndStartAutoLogin sets up MHApi and
 * picks a login path. That path tries a stored token first, then secured saved credentials, then
 * plain saved credentials, and otherwise shows the username and password fields. The token is
 * checked asynchronously with Failsafe retries. Failures are sorted by exception type and server
 * subcode into a fresh login attempt, a network error, a session-limit screen or an error dialog.
 * Meanwhile main-thread handlers rotate tutorial and loading text, and onStop cancels these loops,
 * the timeout and the network callback.
 */
package com.brivofen.android.ottplayer

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.brivofen.android.ottplayer.backend.service.BadRequestException
import com.brivofen.android.ottplayer.backend.service.FailsafeWrapperCallback
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.base.BaseApplication
import com.brivofen.android.ottplayer.dbupdateservice.UpdateDbManager
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService
import com.brivofen.android.ottplayer.helper.ServerTimeHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.loadingtutorial.LoginTutorialRepository
import com.brivofen.android.ottplayer.managers.AuthenticationManager
import com.brivofen.android.ottplayer.managers.FontManager
import com.brivofen.android.ottplayer.model.LoginDataWrapper
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper
import com.brivofen.android.ottplayer.utils.ToastUtil
import com.brivofen.android.ottplayer.views.MontserratTextView
import java.io.IOException
import java.net.NetworkInterface
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.jodah.failsafe.AsyncExecution
import net.jodah.failsafe.Failsafe
import retrofit2.Call

open class LoginActivity : BaseLoginActivity() {

    /**
     * Three separate main-looper handlers let each group of delayed work be cancelled on its own:
     * the tutorial and loading-text loops, the deferred focus request, and the network timeout.
     */
    private val loginTutorialHandler = Handler(Looper.getMainLooper())
    private val focusHandler = Handler(Looper.getMainLooper())
    private val mRequestNetworkTimeoutHandler = Handler(Looper.getMainLooper())
    private var loginView: ViewGroup? = null

    private var imm: InputMethodManager? = null

    private var mConnectivityManager: ConnectivityManager? = null
    private var mNetworkCallback: NetworkCallback? = null

    /**
     * Both flags are read from the launching intent in onCreate and reset by startLoginOrAutologin
     * on first use. Any later attempt in this activity therefore loads saved credentials and
     * reuses the stored token.
     */
    private var mSwitchAccount = false
    private var mReuseToken = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        mSwitchAccount = intent.getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_SWITCH_ACCOUNT", false)
        mReuseToken = intent.getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN", true)

        // The flag is only rewritten when it is still true, so the write happens once and later
        // launches skip it.
        if (SharedPreferencesHelper.getAppPrefs().getBoolean("is_first_open", true)) {
            SharedPreferencesHelper.getAppPrefs().edit().putBoolean("is_first_open", false).apply()
        }

        setContentView(R.layout.activity_login)

        //Should be after setContentView
        loginView = findViewById(R.id.loading_layout_login)
        progressBar = findViewById(R.id.loading_progress)
        accountTextView = findViewById(R.id.account_text_view)
        userNameInput = findViewById(R.id.login_view_username)
        passwordInput= findViewById(R.id.login_view_password)
        loginButton = findViewById(R.id.login_view_login_button)
        // Both loops reschedule themselves on loginTutorialHandler, the tutorial every 15 s and
        // the loading text every 500 ms, until onStop removes them.
        loadTutorial(true)
        loadLoadingText(LoginTutorialRepository.getNextLoadingTextId())
        initTextFieldsAndButton()

        passwordInput?.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean -> showKeyBoard(v, hasFocus) }
        userNameInput?.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean -> showKeyBoard(v, hasFocus) }

        mConnectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Only gaining focus opens the soft keyboard; losing focus leaves it as it is.
     */
    private fun showKeyBoard(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            imm?.showSoftInput(v, 0)
        }
    }

    override fun onStart() {
        super.onStart()
        // On the first available network the callback cancels the 60 s timeout and unregisters
        // itself before calling downloadConfig, so one registration leads to at most one config
        // download.
        val callback: NetworkCallback = object : NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
                unregisterNetworkCallback()
                downloadConfig()
            }
        }
        mNetworkCallback = callback

        mConnectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(
                NET_CAPABILITY_INTERNET
            ).build(), callback
        )

        // If no network with internet capability appears within 60 000 ms, the callback is dropped
        // and the network failure path runs instead of downloadConfig.
        mRequestNetworkTimeoutHandler.postDelayed({
            unregisterNetworkCallback()
            onNetworkFailure()
        }, TimeUnit.SECONDS.toMillis(60))
    }

    /**
     * Stopping cancels all delayed work and the network callback, so no loop, focus request or
     * timeout fires while the activity is not visible.
     */
    override fun onStop() {
        super.onStop()
        unregisterNetworkCallback()
        loginTutorialHandler.removeCallbacksAndMessages(null)
        focusHandler.removeCallbacksAndMessages(null)
        mRequestNetworkTimeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * MHApi.init has to run before getInstance, because registerActivity and every later login
     * call use that instance.
     */
    override fun initMhApiAndStartAutoLogin(baseUrl: String) {
        MHApi.init(baseUrl, true)
        MHApi.getInstance().registerActivity(this)
        startLoginOrAutologin()
    }

    /**
     * Always called with true in this activity, which picks the tutorial variant and the larger
     * progress bar top margin. Each call schedules the next one 15 s later with the same flag.
     */
    private fun loadTutorial(isLongUpdateParam: Boolean) {
        val tutorial = LoginTutorialRepository.getNextTutorial(isLongUpdateParam)

        findViewById<MontserratTextView>(R.id.tutorialText)?.setText(
            tutorial.getTutorialText(this),
            TextView.BufferType.SPANNABLE
        )

        // The margin is only adjusted when the progress bar sits in a RelativeLayout. Other layout
        // params are left unchanged.
        val progressBarLayoutParams = progressBar?.layoutParams
        if (progressBarLayoutParams is RelativeLayout.LayoutParams) {
            val topMarginDimen =
                if (isLongUpdateParam) R.dimen.progressBarMarginTop else R.dimen.progressBarGoneMarginTop
            progressBarLayoutParams.topMargin = resources.getDimension(topMarginDimen).toInt()
            progressBar?.layoutParams = progressBarLayoutParams
        }

        loginTutorialHandler.postDelayed({ loadTutorial(isLongUpdateParam) }, 15000)
    }

    /**
     * Shows the given string and queues the next id from LoginTutorialRepository after 500 ms,
     * cycling the loading text twice a second.
     */
    private fun loadLoadingText(textId: Int) {
        findViewById<MontserratTextView>(R.id.loadingTextView)?.setText(textId)
        loginTutorialHandler.postDelayed({ loadLoadingText(LoginTutorialRepository.getNextLoadingTextId()) }, 500)
    }

    /**
     * Picks exactly one login path in priority order: a still-usable stored token, secured saved
     * credentials, plain saved credentials, and otherwise the input fields. Switching account
     * skips every stored value and goes straight to the fields.
     */
    private fun startLoginOrAutologin() {
        val switchAccount = mSwitchAccount
        val reuseToken = mReuseToken
        // Resetting the flags here means a recursive call, for example after the token is removed,
        // reads saved data and the token again.
        mSwitchAccount = false
        mReuseToken = true
        var userName: String? = null
        var password: String? = null
        var savedUserName: String? = null
        var savedPassword: String? = null
        var token: String = ""
        var expirationTime: Long = 0
        val tokenExpired: Boolean
        if (!switchAccount) {
            userName = appsPreferences.getString("loginUsername", null)
            password = appsPreferences.getString("loginPassword", null)

            savedUserName =
                SecuredSharedPrefsHelper.getSecureString("loginUsername", null, this, appsPreferences)
            savedPassword =
                SecuredSharedPrefsHelper.getSecureString("loginPassword", null, this, appsPreferences)
            // With reuseToken false the token stays an empty string, so the first branch below
            // cannot be taken.
            if (reuseToken) {
                token =
                    SecuredSharedPrefsHelper.getSecureString("login_token", "", this, appsPreferences)
                        ?: "" // if there is no token to use token will be ""
                expirationTime =
                    SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0)
                // The flag is true while the server time is more than 7 200 000 ms (two hours)
                // before the stored expiry. Example: an expiry of 10 000 000 gives a threshold of
                // 2 800 000, and a current time of 2 000 000 is before it, so the flag is true.
                val tokenExpTime = Date()
                tokenExpTime.time = expirationTime - 7200000
                val currentTime = Date()
                currentTime.time = ServerTimeHelper.getCurrentTime()
                tokenExpired = currentTime.before(tokenExpTime)
            } else
                tokenExpired = false
        } else
            tokenExpired = false
        // An empty token, or one with under two hours left, falls through to the credential
        // branches.
        if (!token.isEmpty() && tokenExpired) {
            checkForValidToken(token, expirationTime)
        } else if (savedUserName != null && savedPassword != null) {
            executeLoginWithUsernameAndPassword(savedUserName, savedPassword)
        } else if (userName != null && password != null) {
            executeLoginWithUsernameAndPassword(userName, password)
        } else {
            showLoginFields()
        }
    }

    private fun showLoginFields() {
        userNameInput?.isFocusable = true
        passwordInput?.isFocusable = true
        loginView?.visibility = View.VISIBLE

        // A zero delay still queues the focus request behind the current main-thread work, so it
        // runs after the fields have been made focusable and visible.
        focusHandler.postDelayed({
            userNameInput?.requestFocus()
        }, 0)
    }

    /**
     * The EPG update service is only started while the activity is not destroyed, because this
     * method is reached from the UI-thread hop after an async check.
     */
    override fun checkForDbUpdates() {
        UpdateDbManager.updateRecommended(this)
        if (!isDestroyed) {
            val updateEpgIntent = Intent(this, UpdateEPGDbService::class.java)
            updateEpgIntent.putExtra("PostEvents", true)
            startService(updateEpgIntent)
        }
        loginView?.visibility = View.INVISIBLE
    }

    /**
     * Each error dialog is non-cancelable, so the user has to press OK, which shows the login
     * fields again.
     */
    override fun onWrongCredentials() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_wrong_credentials)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> showLoginFields() }
            .show()
    }

    override fun onInvalidEmailAddress() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage(R.string.login_activity_error_dialog_message_invalid_email_address)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> showLoginFields() }
            .show()
    }

    /**
     * The server's description and numeric code are shown together, e.g. "Bad request (400)".
     */
    override fun onBadRequest(code: Int, description: String) {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.login_activity_error_dialog_title)
            .setMessage("$description ($code)")
            .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> showLoginFields() }
            .show()
    }

    /**
     * AuthenticationManager holds the token while it is checked. The failure handler clears it
     * again before deciding what to do.
     */
    private fun checkForValidToken(token: String, expirationTime: Long) {
        AuthenticationManager.getInstance().setLoginData(LoginDataWrapper(token, expirationTime.toInt()))

        // A new single-thread scheduler is created for each check, and the retry behaviour comes
        // from mRetryPolicy; the results are handed to the main thread.
        val scheduler = Executors.newScheduledThreadPool(1)
        // Each failure callback calls retry, and mRetryPolicy decides whether to run the check
        // again. Success opens the DB updates and failure goes to onCheckForValidTokenFailure,
        // both on the UI thread after the scheduler is shut down.
        Failsafe.with<LoginDataWrapper>(mRetryPolicy)
            .with(scheduler)
            .onSuccess { _: LoginDataWrapper? -> scheduler.shutdown(); runOnUiThread { checkForDbUpdates() } }
            .onFailure { t: Throwable? -> scheduler.shutdown(); runOnUiThread {
                AuthenticationManager.getInstance().setLoginData(null)
                onCheckForValidTokenFailure(t)
            } }
            .runAsync { execution: AsyncExecution ->
                MHApi.getInstance().checkForValidToken(object :
                    FailsafeWrapperCallback<Void?>(execution) {
                    override fun success(response: Void?) {
                        complete()
                    }

                    // Every failure, network or server, goes through retry, so the policy sees the
                    // throwable before onFailure does.
                    override fun failure(call: Call<Void?>, t: Throwable) {
                        retry(t)
                    }
                }, false, false)
            }
    }

    /**
     * Sorts a failed token check by cause. Removing login_token and token_expire_time before
     * calling startLoginOrAutologin makes the retried login fall through to the stored credentials
     * or the input fields instead of looping on the same token.
     */
    private fun onCheckForValidTokenFailure(t: Throwable?) {
        when (t) {
            null -> {
                appsPreferences.edit()
                    .remove("login_token")
                    .remove("token_expire_time")
                    .apply()
                startLoginOrAutologin()
            }
            is IOException -> {
                onNetworkFailure()
            }
            is BadRequestException -> {
                val errorBody = t.errorBody
                if (errorBody == null) {
                    onInvalidResponse()
                } else {
                    when (errorBody.subcode) {
                        // These two subcodes are handled like a missing token: the stored token
                        // data is removed and login starts over.
                        200004, 200020 -> {
                            appsPreferences.edit()
                                .remove("login_token")
                                .remove("token_expire_time")
                                .apply()
                            startLoginOrAutologin()
                        }
                        200021 -> {
                            // NEW_TASK together with CLEAR_TASK replaces the whole task with the
                            // session-limit screen, so Back cannot return to login.
                            val intent = Intent(this, SessionLimitExceededActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            startActivity(intent)
                        }
                        else -> {
                            // Any other subcode is shown as the description followed by the
                            // subcode in brackets, and OK calls finishActivity.
                            val dialogueText = errorBody.description + " (" + errorBody.subcode + ")"
                            AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(R.string.login_activity_error_dialog_title)
                                .setMessage(dialogueText)
                                .setPositiveButton(R.string.ok) { dialog: DialogInterface?, which: Int -> finishActivity() }
                                .show()
                        }
                    }
                }
            }
            else -> {
                onUnhandledException(t)
            }
        }
    }

    /**
     * The field is nulled before unregistering, so the timeout, onAvailable and onStop can all
     * call this and only the first unregisters. ConnectivityManager rejects unregistering a
     * callback that is not registered.
     */
    private fun unregisterNetworkCallback() {
        mNetworkCallback?.let {
            mNetworkCallback = null
            mConnectivityManager?.unregisterNetworkCallback(it)
        }
    }

    /**
     * The last username is prefilled, with the cursor at its end, unless the screen was opened to
     * switch account.
     */
    private fun initTextFieldsAndButton() {
        var username: String? = null
        if (!mSwitchAccount)
            username = appsPreferences.getString("lastUsername", null)
        if (username != null) {
            userNameInput?.setText(username)
            userNameInput?.setSelection(username.length)
        }
        userNameInput?.typeface =
            FontManager.getInstance(this).getFont(FontManager.FontType.MONTSERRAT_REGULAR)
        passwordInput?.typeface =
            FontManager.getInstance(this).getFont(FontManager.FontType.MONTSERRAT_REGULAR)
        // Returning false after hiding the keyboard leaves the editor action to the default
        // handling.
        passwordInput?.setOnEditorActionListener { v: View, _, _ ->
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
            false
        }
        userNameInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // setText re-enters this watcher once, but the new text has no spaces, so the
                // nested call does nothing. Example: "ab c" becomes "abc" with the cursor at 3.
                if (s.toString().contains(" ")) {
                    ToastUtil.showStyledToastMessage(
                        this@LoginActivity,
                        getString(R.string.no_space_allowed)
                    )
                    userNameInput?.setText(userNameInput?.text.toString().replace(" ",""))
                    userNameInput?.setSelection(userNameInput?.text.toString().length)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        loginButton?.setOnKeyListener { view: View, keyCode: Int, event: KeyEvent ->
            onLoginButtonKeyEvent(
                view,
                keyCode,
                event
            )
        }
        // Empty fields only show a toast and move focus to the username. Otherwise the username is
        // set as the Crashlytics user identifier before the login starts.
        loginButton?.setOnClickListener { _: View ->
            val username = userNameInput?.text?.toString()
            val password = passwordInput?.text?.toString()
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                ToastUtil.showStyledToastMessage(
                    this,
                    getString(R.string.please_fill_fields)
                )
                userNameInput?.requestFocus()

            } else {
                BaseApplication.setCrashlyticsUserIdentifier(username)

                executeLoginWithUsernameAndPassword(username, password);
            }
        }
    }

    /**
     * Releasing D-pad center while the password field has focus restarts its input connection. The
     * event is always passed on to the default dispatch afterwards.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (passwordInput != null && passwordInput!!.isFocused) {
                        if (imm != null) {
                            imm!!.restartInput(passwordInput!!)
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Formats a 6-byte hardware address as 12 lowercase hex digits, e.g. bytes 0a 1b 2c 3d 4e 5f
     * give "0a1b2c3d4e5f". Any other length, an unknown interface or any exception returns an
     * empty string.
     */
    private fun getMacAddress(interfaceName: String): String {
        try {
            val `interface` = NetworkInterface.getByName(interfaceName)
            val mac = `interface`.hardwareAddress
            if (mac != null && mac.size == 6) {
                return String.format("%02x%02x%02x%02x%02x%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5])
            }
        } catch (e: Exception) {
        }
        return ""
    }
}
