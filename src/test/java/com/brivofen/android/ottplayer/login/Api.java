/*
 * Calls MHApi from a test and blocks until its callback fires. call() hands a fresh Answer to the
 * request, which passes it to MHApi as its WrapperCallback. await() then runs the main looper
 * through StandIn.waitFor for up to 10 s. login() combines these: it points MHApi at the given
 * base URL, logs in, wraps the response data in LoginDataWrapper and stores it in
 * AuthenticationManager.
 */
package com.brivofen.android.ottplayer.login;

import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit2.Call;

/** Calls of the app's MHApi from a test, waiting for the answer on the main looper. */
public final class Api {
    /** What a WrapperCallback heard first: the result, or the failure. */
    public static final class Answer<T> implements ARestService.WrapperCallback<T> {
        /**
         * The fields are volatile, so a value written by whatever thread runs the callback is seen
         * by the waitFor loop that polls done.
         */
        public volatile T result;
        public volatile Throwable failure;
        public volatile boolean done;

        @Override public void success(T object) { result = object; done = true; }
        /**
         * A failure that arrives once done is already set is not recorded, so the first outcome
         * stays in failure.
         */
        @Override public void failure(Call<T> call, Throwable t) { if (!done) failure = t; done = true; }

        public Answer<T> await() {
            // Throws AssertionError if neither callback has run within 10 s.
            StandIn.waitFor(() -> done, 10_000);
            return this;
        }
    }

    public static <T> Answer<T> call(Consumer<Answer<T>> request) {
        Answer<T> a = new Answer<>();
        request.accept(a);
        return a.await();
    }

    /** Logs in through MHApi and keeps the login in AuthenticationManager, as the login screen does. */
    public static LoginDataWrapper login(String baseUrl, String user, String password) {
        // MHApi is initialised again with the given URL before the login call, so the request goes
        // to that server.
        MHApi.init(baseUrl, true);
        Answer<LoginResponse> a = call(cb -> MHApi.getInstance().login(cb, user, password, false));
        LoginDataWrapper data = new LoginDataWrapper(a.result.getData());
        // Storing the login in AuthenticationManager is what later requests in the test rely on.
        AuthenticationManager.getInstance().setLoginData(data);
        return data;
    }
}
