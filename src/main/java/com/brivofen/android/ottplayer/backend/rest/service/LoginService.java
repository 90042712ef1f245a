/*
 * Handles login, logout and token checks against the given IApi, forwarding each outcome unchanged
 * to the caller's callback. login builds the request body itself from the credentials plus fixed
 * values. checkForValidToken passes two flags through to ProxyCallback.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

import retrofit2.Call;

public class LoginService extends ARestService {

    public void login(String username, String password, Boolean triggerErrorDialog, final WrapperCallback<LoginResponse> callback, IApi iApiService) {
        // The username is stored in the request's email field. Grant type is always
        // "client_credentials" and rememberme is always 1, whatever the caller passes.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setEmail(username);
        loginRequest.setPassword(password);
        loginRequest.setGrantType("client_credentials");
        loginRequest.setRememberme(1);
        Call<LoginResponse> loginCall = iApiService.login(loginRequest);
        // triggerErrorDialog is a boxed Boolean here and is passed straight to the two-argument
        // ProxyCallback.
        loginCall.enqueue(new ProxyCallback<LoginResponse>(new WrapperCallback<LoginResponse>() {
            @Override
            public void success(LoginResponse result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<LoginResponse> call, Throwable t) {
                callback.failure(call, t);
            }
        }, triggerErrorDialog));
    }

    public void logout(final WrapperCallback<Void> callback, IApi iApiService) {
        // Logout has no response body, so success receives a Void result, which Retrofit delivers
        // as null.
        Call<Void> logoutCall = iApiService.logout();
        logoutCall.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {

            @Override
            public void success(Void result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    public void checkForValidToken(final WrapperCallback<Void> callback, IApi iApiService, boolean isServerCall, boolean triggerErrorDialog) {
        // try to send something to the server to verify login state and see results
        Call<Void> checkForTokenCall = iApiService.checkForValidToken();
        // isServerCall and triggerErrorDialog go unchanged to the three-argument ProxyCallback,
        // the only call in these services that uses that form.
        checkForTokenCall.enqueue(new ProxyCallback<Void>(new WrapperCallback<Void>() {

            @Override
            public void success(Void result) {
                callback.success(result);
            }

            @Override
            public void failure(Call<Void> call, Throwable t) {
                callback.failure(call, t);
            }
        }, isServerCall, triggerErrorDialog));
    }

}
