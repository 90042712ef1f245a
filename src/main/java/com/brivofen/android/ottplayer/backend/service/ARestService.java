/*
 * Base class for REST services that routes every Retrofit result through ProxyCallback, which
 * turns it into a success or failure call on a WrapperCallback. Unsuccessful responses with
 * default handling are parsed into an ErrorBody, and some subcodes report a SubCodeException,
 * start a silent re-login, or open the session-limit screen. While a silent login runs, the static
 * flag and callsToRetry list are shared by every ProxyCallback of every service subclass. Calls
 * that fail meanwhile are queued as pairs of retry and fail actions. On login success all queued
 * calls are retried, and on login failure all of them are failed. The registered Activity is used
 * only to show the retry dialog, and MHApi sets and clears it through registerContext and
 * unregisterContext.
 */
package com.brivofen.android.ottplayer.backend.service;

import com.brivofen.android.ottplayer.leanback.channelsmenu.settings.ChangeUserPasswordViewKt;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;

import com.google.gson.Gson;
import com.brivofen.android.ottplayer.SessionLimitExceededActivity;
import com.brivofen.android.ottplayer.backend.rest.model.ErrorBody;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.dialogfragments.ErrorDialogFragment;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base service class
 */
public abstract class ARestService {

    /**
     * If true that means that we are currently running a sign-in request so no other request
     * should be running - they will be collected and scheduled to run when sign-in complete
     */
    private static boolean silentLoginInProgress;

    /**
     * Contains all calls that need to be retried
     */
    private static ArrayList<Pair<Runnable, Runnable>> callsToRetry = new ArrayList<>();

    /**
     * Reference to the activity we have our service in
     */
    protected Activity activity;

    /**
     * A non-success response with this code, when it skips default handling, has its error body
     * parsed into a BadRequestException for the caller.
     */
    public static final int BAD_REQUEST_CODE = 400;
    /**
     * Fragment-manager tag under which showErrorDialog adds the dialog.
     */
    public static final String ERROR_MSG_DIALOG_FRAGMENT_TAG = "error_message_dialog_fargment_tag";

    /**
     * Implements custom callback which responses and failures are handled inside our proxy {@link ProxyCallback}
     *
     * @param <T> the type of the desired success response we should return
     */
    public interface WrapperCallback<T> {

        /**
         * Called when success response is received
         *
         * @param object success response
         */
        void success(T object);

        /**
         * Called when fail response is received
         *
         * @param call request which is called
         * @param t    fail response
         */
        void failure(Call<T> call, Throwable t);
    }

    /**
     * Our standard callback which implements retrofit library callback
     *
     * @param <T> The type of the desired success response we should return
     */
    public class ProxyCallback<T> implements Callback<T> {

        /**
         * The caller's callback; onResponse and the non-retry branch of onFailure check it for
         * null before reporting.
         */
        WrapperCallback<T> realcallback;
        /**
         * When true, a bodiless unsuccessful response goes to handleErrorFromServer instead of
         * being reported straight to realcallback.
         */
        private boolean useDefaultErrorHandling;
        /**
         * When true, server and network failures open a non-cancelable dialog instead of reporting
         * failure; clicking it re-sends a clone of the call with this same callback.
         */
        private boolean mShowErrorDialog;

        /**
         * Defaults to default error handling on and no dialog.
         */
        public ProxyCallback(WrapperCallback<T> realcallback) {
            this(realcallback, true);
        }

        public ProxyCallback(WrapperCallback<T> realcallback, boolean useDefaultErrorHandling) {
            this(realcallback, useDefaultErrorHandling, false);
        }

        public ProxyCallback(WrapperCallback<T> realcallback, boolean useDefaultErrorHandling, boolean showErrorDialog) {
            this.realcallback = realcallback;
            this.useDefaultErrorHandling = useDefaultErrorHandling;
            mShowErrorDialog = showErrorDialog;
        }

        /**
         * Retrofit gives an unsuccessful response a null body, so in practice the branch depends
         * on the status code and the flag. Otherwise a success passes the body to success, where
         * it may be null (for example with Void). A 400 becomes a BadRequestException carrying the
         * parsed ErrorBody, or null if parsing fails. Any other code becomes a generic
         * RuntimeException.
         */
        @Override
        public void onResponse(final Call<T> call, final Response<T> response) {
            // Default handling runs only when there is no body, the code is not a success, and the
            // callback opted in.
            if (response.body() == null && !response.isSuccessful() && useDefaultErrorHandling) {
                handleErrorFromServer(call, response);
            } else {
                if (realcallback != null) {
                    if (response.isSuccessful()) {
                        realcallback.success(response.body());
                    } else   if (response.code() == BAD_REQUEST_CODE) {
                        ErrorBody errorBody = null;
                        try {
                            // Reading errorBody consumes it; any read or JSON error is swallowed
                            // and leaves errorBody null.
                            errorBody = new Gson().fromJson(response.errorBody().string(), ErrorBody.class);
                        } catch (Exception ignored) {    }

                        realcallback.failure(call, new BadRequestException(errorBody));
                    } else {
                      realcallback.failure(call, new RuntimeException("Something went wrong."));
                    }
                }
            }
        }

        private void handleErrorFromServer(final Call<T> call, final Response<T> response) {
            ErrorBody error = null;
            try {
                String errorStr = response.errorBody().string();
                error = new Gson().fromJson(errorStr, ErrorBody.class);
            } catch (Exception ignored) {
            }
            // Starts as the HTTP reason phrase and is replaced by the server description only when
            // the body parses.
            String errorMsg = response.message();

            if (error != null) {
                 errorMsg = error.getDescription();
                int subcode = error.getSubcode();
                // Example: a body with subcode 200020 sends the call to silentLogin and reports
                // nothing yet; the caller hears the outcome only after that login finishes.
                switch (subcode) {
                    case ChangeUserPasswordViewKt.ERROR_SUBCODE_PASSWORDS_DONT_MATCH:
                    case ChangeUserPasswordViewKt.ERROR_SUBCODE_WRONG_CURRENT_PASSWORD:
                        // These subcodes are reported once and skip the dialog or
                        // NetworkErrorException step below.
                        realcallback.failure(call, new SubCodeException(subcode));
                        return;

                    // These two subcodes re-authenticate with the stored credentials and replay
                    // the call instead of failing it.
                    case 200004:
                    case 200020:
                        silentLogin(call);
                        return;

                    // Opens the session-limit screen; the callback is not notified.
                    case 200021:
                        goToInvalidateToken();
                        return;

                    default:
                        break;
                }
            }

            // Reached for any other subcode or for an unparsable body.
            if (mShowErrorDialog) {
                // A clone is enqueued because a Retrofit Call can be executed only once.
                showErrorDialog(errorMsg, "error", v -> call.clone().enqueue(ProxyCallback.this));
            } else {
                if (realcallback != null) realcallback.failure(call, new NetworkErrorException());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Silent login cancels every in-flight request, and those cancellations arrive here.
            // They are queued instead of reported so they replay after login. The pair's first
            // action retries the call and its second fails it.
            if (silentLoginInProgress && call.isCanceled()) {
                Pair<Runnable, Runnable> pair = new Pair<>(
                        () -> call.clone().enqueue(ProxyCallback.this),
                        () -> realcallback.failure(call, new NetworkErrorException()));
                callsToRetry.add(pair);

            } else {
                if (mShowErrorDialog) {
                    showErrorDialog(t.getMessage(), "error", v -> call.clone().enqueue(ProxyCallback.this));
                } else {
                    if (realcallback != null) realcallback.failure(call, t);
                }
            }
        }

        /**
         * The first call that triggers this starts the login; any call triggering it while that
         * login runs only queues itself.
         */
        private void silentLogin(Call<T> failedCall) {
            if (silentLoginInProgress) {
                Pair<Runnable, Runnable> pair = new Pair<>(
                                () -> failedCall.clone().enqueue(ProxyCallback.this),
                                () -> realcallback.failure(failedCall, new NetworkErrorException()));
                callsToRetry.add(pair);
            } else {
                // The flag is set before cancelling so that the cancelled calls' onFailure sees it
                // and queues them.
                silentLoginInProgress = true;
                // Cancels every call on the shared OkHttp dispatcher, including calls of other
                // services.
                MHApi.getInstance().cancelAllRequests();

                final Context context = BaseApplication.getAppContext();
                final SharedPreferences appsPreferences = SharedPreferencesHelper.getAppPrefs();

                // Both credentials are read from secure preferences, with null when absent.
                String username = SecuredSharedPrefsHelper.INSTANCE.getSecureString(
                        "loginUsername", null, context, appsPreferences);

                String password = SecuredSharedPrefsHelper.INSTANCE.getSecureString(
                        "loginPassword", null, context, appsPreferences);

                if (username != null && password != null) {
                    WrapperCallback<LoginResponse> loginCallback = new WrapperCallback<LoginResponse>() {

                        @Override
                        public void success(final LoginResponse response) {
                            // Storing the new login data lets HeaderInterceptor attach the fresh
                            // token to the replayed calls.
                            LoginDataWrapper loginData = new LoginDataWrapper(response.getData());
                            AuthenticationManager.getInstance().setLoginData(loginData);

                            SecuredSharedPrefsHelper.INSTANCE.putSecureString(
                                    "login_token", loginData.getAccessToken(), context, appsPreferences);

                            // expiresIn is multiplied by 1000, so it is taken as seconds. Example:
                            // a current time of 1,000,000 and an expiresIn of 3600 give 1,000,000
                            // + 3,600,000 = 4,600,000.
                            long tokenExpireTime = ServerTimeHelper.getCurrentTime() + loginData.getExpiresIn().longValue() * 1000L;
                            appsPreferences.edit().putLong("token_expire_time", tokenExpireTime).apply();

                            // Cleared before the replays so that a replayed call hitting an auth
                            // subcode again starts a new login instead of queueing behind a
                            // finished one.
                            silentLoginInProgress = false;

                            //Enqueue again
                            failedCall.clone().enqueue(ProxyCallback.this);
                            for (int i = 0; i < callsToRetry.size(); i++) {
                                callsToRetry.get(i).first.run();
                            }
                            // Clearing after the loop keeps any pair from running twice.
                            callsToRetry.clear();
                        }

                        @Override
                        public void failure(Call<LoginResponse> call, Throwable t) {
                            // Reports the triggering call as failed, then runs the fail action of
                            // every queued call.
                            silentLoginInProgress = false;
                            realcallback.failure(failedCall, new NetworkErrorException());
                            for (int i = 0; i < callsToRetry.size(); i++) {
                                callsToRetry.get(i).second.run();
                            }
                            callsToRetry.clear();
                        }
                    };
                    // Default error handling is off here, so a rejected login goes to the failure
                    // method above instead of re-entering silentLogin.
                    MHApi.getInstance().login(loginCallback, username, password, false);
                } else {
                    // With no stored credentials the failed call and all queued calls are failed.
                    silentLoginInProgress = false;
                    realcallback.failure(failedCall, new NetworkErrorException());
                    for (int i = 0; i < callsToRetry.size(); i++) {
                        callsToRetry.get(i).second.run();
                    }
                    callsToRetry.clear();
                }
            }
        }
    }

    /**
     * The application context is used, so FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TASK makes the
     * session-limit screen replace the existing back stack.
     */
    private void goToInvalidateToken() {
        Context context = BaseApplication.getAppContext();
        Intent intent = new Intent(context, SessionLimitExceededActivity.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        context.startActivity(intent);
    }

    /**
     * Does nothing when no Activity is registered, so in that case the failure is neither shown
     * nor reported to the callback.
     */
    private void showErrorDialog(String errorMsg, String errorTag, View.OnClickListener listener) {
        if (activity != null) {
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(errorMsg, errorTag);
            // Not cancelable, so the dialog closes only through its click, which retries.
            fragment.setCancelable(false);
            fragment.setOnErrorClickListener(listener);
            fragment.show(activity.getFragmentManager(), ERROR_MSG_DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Called by MHApi.registerActivity with the same Activity for every service.
     */
    void registerContext(Activity context) {
        this.activity = context;
    }

    void unregisterContext() {
        this.activity = null;
    }
}
