/*
 * Drives login.bbox.LoginActivity under Robolectric against a StandIn that is new for each test.
 * The app reaches the form either by the network path (networkAvailable, then waiting for the
 * form) or by afterConfig, which hands the server's API URL straight to
 * initMhApiAndStartAutoLogin. Input goes through fillAndSubmit. Outcomes are read from the next
 * started activity, alert dialogs, toasts, AuthenticationManager and the app preferences. Every
 * wait runs the main looper through StandIn.waitFor, so REST answers are delivered before the
 * assertions.
 */
package com.brivofen.android.ottplayer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.login.bbox.LoginActivity;
import com.brivofen.android.ottplayer.SessionLimitExceededActivity;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Job 1: the app starts at its launcher activity (login.bbox.LoginActivity), falls back to the
 * stored base_url when the config host can't be reached, and logs in against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Compared by class name string against the started intent's component.
     */
    private static final String LAUNCHER = "com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity";

    private StandIn standIn;

    @Before
    public void setUp() {
        standIn = new StandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views can be found at
     * once.
     */
    private LoginActivity start() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        return c.get();
    }

    /** What the config step does with the stored base_url once the config host can't be reached. */
    private void afterConfig(LoginActivity a) {
        // Skips the network and config step and starts auto-login against StandIn's API URL.
        a.initMhApiAndStartAutoLogin(standIn.server.apiBaseUrl());
    }

    private static void fillAndSubmit(LoginActivity a, String user, String password) {
        ((EditText) a.findViewById(R.id.login_view_username)).setText(user);
        ((EditText) a.findViewById(R.id.login_view_password)).setText(password);
        ((Button) a.findViewById(R.id.login_view_login_button)).performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the intent is kept in an
     * AtomicReference that the lambda can write. Each started activity is seen only once, and the
     * call throws after 10 s if none starts.
     */
    private static Intent nextStarted(LoginActivity a) {
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIn.waitFor(() -> {
            next.set(shadowOf(a).getNextStartedActivity());
            return next.get() != null;
        }, 10_000);
        return next.get();
    }

    @Test
    public void formLoginFromStartReachesLauncherAndStoresToken() {
        LoginActivity a = start();
        View form = a.findViewById(R.id.loading_layout_login);
        // The login form is hidden until configuration has finished.
        assertEquals(View.INVISIBLE, form.getVisibility());

        // the network comes up; the config host is not reachable, so the stored base_url is used
        StandIn.networkAvailable();
        // Up to 120 s is allowed here, the longest wait in these tests.
        StandIn.waitFor(() -> form.getVisibility() == View.VISIBLE, 120_000);
        // MHApi must end up on the server's API URL that StandIn wrote to base_url.
        assertEquals(standIn.server.apiBaseUrl(), MHApi.getBaseUrl());

        fillAndSubmit(a, "demo", "demo123");
        Intent next = nextStarted(a);

        assertEquals(LAUNCHER, next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        LoginDataWrapper login = AuthenticationManager.getInstance().getLoginData();
        assertNotNull(login);
        // The stored access token must be 32 characters long.
        assertEquals(32, login.getAccessToken().length());
        // token_expire_time is compared with the current time in milliseconds; the default of 0
        // fails the check if nothing was stored.
        long expires = SharedPreferencesHelper.getAppPrefs().getLong("token_expire_time", 0);
        assertTrue(expires > System.currentTimeMillis());
        assertEquals("demo", SharedPreferencesHelper.getAppPrefs().getString("lastUsername", null));
    }

    @Test
    public void storedLoginGoesOnWithoutTheForm() {
        // the stored token is a secure value that does not decrypt here, so the stored
        // credentials are what logs in
        SharedPreferencesHelper.getAppPrefs().edit()
                .putString("login_token", "c3RvcmVkLXRva2Vu")
                .putLong("token_expire_time", System.currentTimeMillis() + 86_400_000L)
                .putString("loginUsername", "premium")
                .putString("loginPassword", "premium123")
                .commit();
        // The prefs written above mark the token valid for another 86,400,000 ms (one day) and
        // hold stored credentials, so the activity should go on without showing the form.
        LoginActivity a = start();
        afterConfig(a);

        Intent next = nextStarted(a);
        assertEquals(LAUNCHER, next.getComponent().getClassName());
        // The form stays invisible all the way through the automatic login.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_layout_login).getVisibility());
        assertNotNull(AuthenticationManager.getInstance().getLoginData());
    }

    @Test
    public void wrongPasswordShowsWrongCredentials() {
        LoginActivity a = start();
        afterConfig(a);
        StandIn.waitFor(() -> a.findViewById(R.id.loading_layout_login).getVisibility() == View.VISIBLE, 5_000);

        fillAndSubmit(a, "demo", "nope");
        // A wrong password shows up as an alert dialog, waited for up to 10 s.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.login_activity_error_dialog_message_wrong_credentials),
                shadowOf(dialog).getMessage().toString());
        // A refused login leaves no login data stored and starts no activity.
        assertNull(AuthenticationManager.getInstance().getLoginData());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefused() throws Exception {
        LoginActivity a = start();
        afterConfig(a);
        StandIn.waitFor(() -> a.findViewById(R.id.loading_layout_login).getVisibility() == View.VISIBLE, 5_000);

        fillAndSubmit(a, "demo", "");
        // No condition signals the refusal, so the test sleeps half a second. waitFor with an
        // always-true condition and a zero timeout then runs the main looper exactly once and
        // returns.
        Thread.sleep(500);
        StandIn.waitFor(() -> true, 0);

        // An empty password is refused with a toast before any request is made, so neither a
        // dialog nor a login follows.
        assertEquals(a.getString(R.string.please_fill_fields), ShadowToast.getTextOfLatestToast().toString());
        assertNull(AuthenticationManager.getInstance().getLoginData());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sessionLimitOpensItsScreen() {
        // "busy" may log in, but the server counts more sessions than the account allows
        LoginActivity a = start();
        afterConfig(a);
        StandIn.waitFor(() -> a.findViewById(R.id.loading_layout_login).getVisibility() == View.VISIBLE, 5_000);
        fillAndSubmit(a, "busy", "busy123");
        // Takes the launcher intent off the queue, so the next started activity read below can
        // only be the one the settings request causes.
        nextStarted(a);

        // the next request with the app's error handling meets the limit
        MHApi.getInstance().getSettings(new com.brivofen.android.ottplayer.backend.service.ARestService.WrapperCallback<com.brivofen.android.ottplayer.model.SettingsWrapper>() {
            // The callback does nothing; the result is seen through the activity the app's error
            // handling starts, not through this callback.
            @Override public void success(com.brivofen.android.ottplayer.model.SettingsWrapper object) { }
            @Override public void failure(retrofit2.Call<com.brivofen.android.ottplayer.model.SettingsWrapper> call, Throwable t) { }
        });
        AtomicReference<Intent> limit = new AtomicReference<>();
        StandIn.waitFor(() -> {
            // Polled on the application's shadow rather than the LoginActivity's, because that is
            // where the session-limit screen's start is looked for.
            limit.set(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
            return limit.get() != null;
        }, 10_000);
        assertEquals(SessionLimitExceededActivity.class.getName(), limit.get().getComponent().getClassName());

        // The session-limit screen is built with the intent that started it.
        SessionLimitExceededActivity screen = Robolectric.buildActivity(SessionLimitExceededActivity.class, limit.get()).setup().get();
        screen.findViewById(R.id.try_again).performClick();
        Intent retry = shadowOf(screen).getNextStartedActivity();
        // Try again opens com.brivofen.android.ottplayer.LoginActivity, a different class from
        // login.bbox.LoginActivity.
        assertEquals(com.brivofen.android.ottplayer.LoginActivity.class.getName(), retry.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the check passes only if the extra is present
        // and false.
        assertFalse(retry.getBooleanExtra("com.brivofen.android.ottplayer.LOGIN_REUSE_TOKEN", true));
    }
}
