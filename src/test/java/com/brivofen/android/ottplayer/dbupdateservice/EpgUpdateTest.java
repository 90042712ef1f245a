/*
 * Checks the EPG update services and their scheduling against the backend that StandIn starts. The
 * test registers itself on the default EventBus to hear progress, finish and failure events, and
 * runs UpdateEPGDbService synchronously through run. It then inspects the DB, the shared
 * preferences, and what Robolectric recorded as started activities, services or jobs.
 * awaitFinished and awaitFailed wait for whichever outcome comes first and fail if it was the
 * other one. Login happens through LoginActivity, through loginDirectly, or not at all for the
 * failure case.
 */
package com.brivofen.android.ottplayer.dbupdateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.LoginActivity;
import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.login.StandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Job 15: the EPG update that login starts fills the epg table from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EpgUpdateTest {
    private StandIn standIn;
    /**
     * Written by the subscriber and read by the test, hence a thread-safe list. It grows across
     * runs until it is cleared.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    /**
     * volatile so the polling in waitFor sees values set on another thread.
     */
    private volatile DbUpdateFinishedEvent finished;
    private volatile DbUpdateFailedEvent failed;

    @Subscribe
    public void onProgress(DbUpdateProgressEvent e) {
        progress.add(e.getProgress());
    }

    // the login screen takes the sticky events off the bus, so the test keeps its own copy
    @Subscribe(sticky = true)
    public void onFinished(DbUpdateFinishedEvent e) {
        finished = e;
    }

    /**
     * Sticky, so a failure already on the bus as a sticky event is still delivered when register
     * runs.
     */
    @Subscribe(sticky = true)
    public void onFailed(DbUpdateFailedEvent e) {
        failed = e;
    }

    @Before
    public void setUp() {
        standIn = new StandIn();
        // Registered before any update runs, so no event is missed.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        standIn.stop();
    }

    private static void run(Intent intent) {
        // The service is created, but onHandleIntent is called directly, so the whole update runs
        // on the test thread before run returns.
        UpdateEPGDbService service = Robolectric.buildService(UpdateEPGDbService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private DbUpdateFinishedEvent awaitFinished() {
        // Either outcome ends the wait, which lasts up to 90 seconds, so a failure is reported at
        // once instead of after the timeout.
        StandIn.waitFor(() -> finished != null || failed != null, 90_000);
        assertNull(failed);
        return finished;
    }

    private DbUpdateFailedEvent awaitFailed() {
        StandIn.waitFor(() -> finished != null || failed != null, 90_000);
        assertNull(finished);
        return failed;
    }

    private static Map<String, List<EpgDbModel>> nowNext() {
        AtomicReference<Map<String, List<EpgDbModel>>> result = new AtomicReference<>();
        DBManager.Companion.getInstance(RuntimeEnvironment.getApplication())
                .getNowNextEpg(ServerTimeHelper.getCurrentTimeInSecconds(), m -> { result.set(new java.util.HashMap<>(m)); return kotlin.Unit.INSTANCE; });
        StandIn.waitFor(() -> result.get() != null, 10_000);
        return result.get();
    }

    @Test
    public void loginStartsUpdateThatFillsEpgTable() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // Points MHApi at the backend before the credentials are entered and the button is
        // clicked.
        login.initMhApiAndStartAutoLogin(standIn.server.apiBaseUrl());
        ((EditText) login.findViewById(R.id.login_view_username)).setText("demo");
        ((EditText) login.findViewById(R.id.login_view_password)).setText("demo123");
        ((Button) login.findViewById(R.id.login_view_login_button)).performClick();

        Intent started = StandIn.startedEpgUpdate();
        // The update that login starts carries PostEvents true, as the manual runs below do.
        assertTrue(started.getBooleanExtra("PostEvents", false));

        // Robolectric only records the service start, so the intent is run here by hand.
        run(started);
        assertNotNull(awaitFinished());

        Map<String, List<EpgDbModel>> now = nowNext();
        assertFalse(now.isEmpty());
        for (List<EpgDbModel> epgs : now.values()) {
            assertFalse(epgs.isEmpty());
            assertTrue(epgs.get(0).getStart() <= ServerTimeHelper.getCurrentTimeInSecconds());
        }
        // A finished update leaves a positive last_epg_update_key value in the app preferences.
        assertTrue(SharedPreferencesHelper.getAppPrefs().getLong("last_epg_update_key", 0) > 0);
        // the login screen waits for the update and then goes on to the TV
        Intent tv = shadowOf(login).getNextStartedActivity();
        assertEquals("com.brivofen.android.ottplayer.MainActivity", tv.getComponent().getClassName());
        controller.pause();
    }

    @Test
    public void secondUpdateWithoutChangesDownloadsNothing() {
        loginDirectly();
        Intent intent = new Intent().putExtra("PostEvents", true);
        run(intent);
        awaitFinished();
        assertTrue(progress.contains(45));

        // The sticky events, the stored finish event and the progress list are all reset, so the
        // second wait and the progress check see only the second run, whose only progress value
        // has to be 10.
        EventBus.getDefault().removeAllStickyEvents();
        finished = null;
        progress.clear();
        run(intent);
        awaitFinished();
        assertEquals(List.of(10), progress);
    }

    @Test
    public void rejectedTokenPostsFailure() {
        // no login: the stand-in refuses the channels and the changes
        run(new Intent().putExtra("PostEvents", true));
        // awaitFailed fails the test if a finish event arrived instead.
        assertEquals("Something went wrong.", awaitFailed().getThrowable().getMessage());
    }

    @Test
    public void recommendedUpdateRunsAndSchedulesTheNext() throws Exception {
        loginDirectly();
        Application app = RuntimeEnvironment.getApplication();
        UpdateDbManager.INSTANCE.updateRecommended(app);
        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) app.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // Job id 0 has to be pending for UpdateRecommendedDBService right after updateRecommended.
        assertEquals(UpdateRecommendedDBService.class.getName(), jobs.getPendingJob(0).getService().getClassName());

        UpdateRecommendedDBService service = Robolectric.buildService(UpdateRecommendedDBService.class).create().get();
        // onHandleWork runs on its own thread, and the test waits up to 10 seconds for that thread
        // to end.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        StandIn.waitFor(() -> !worker.isAlive(), 10_000);
        long stamp = SharedPreferencesHelper.getUpdateRecommendedDBServiceSharedPreferences(app)
                .getLong("last_recommended_update_timestamp", 0);
        assertTrue(stamp > 0);

        // All jobs are cancelled first, so a job found after onDestroy can only have been
        // scheduled by onDestroy.
        jobs.cancelAll();
        service.onDestroy();
        android.app.job.JobInfo next = jobs.getPendingJob(0);
        // 4 * 3_600_000 ms is four hours, so the next run has to be scheduled more than four hours
        // away.
        assertTrue(next.getMinLatencyMillis() > 4 * 3_600_000L);
    }

    @Test
    public void hourlyCheckStartsUpdateOnlyWhenProgrammesRunOut() {
        Application app = RuntimeEnvironment.getApplication();
        java.util.ArrayList<com.brivofen.android.ottplayer.model.ChannelItem> channels = new java.util.ArrayList<>();
        // A channel parsed from JSON with only an id and a name, so the epg table holds no
        // programmes for it.
        channels.add(new com.brivofen.android.ottplayer.model.ChannelItem(new com.google.gson.Gson().fromJson(
                "{\"id\":\"no-programmes-yet\",\"name\":\"New\"}", com.brivofen.android.ottplayer.backend.rest.model.Channel.class), 1));
        // Resetting lastUpdate to 0 lets the first check run, however recently another test
        // checked.
        UpdateDbManager.INSTANCE.setLastUpdate(0L);

        UpdateDbManager.INSTANCE.checkForEpgUpdate(app, channels);
        // The check finishes asynchronously; a non-zero lastUpdate shows it has run.
        StandIn.waitFor(() -> UpdateDbManager.INSTANCE.getLastUpdate() != 0L, 10_000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateEPGDbService.class.getName(), started.getComponent().getClassName());

        // within the hour nothing is checked again
        UpdateDbManager.INSTANCE.checkForEpgUpdate(app, channels);
        StandIn.waitFor(() -> true, 0);
        // The second call, within the hour, records no started service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Logs in through MHApi without the login screen. A failure is ignored, so r stays null, the
     * wait expires and getData throws.
     */
    private void loginDirectly() {
        AtomicReference<com.brivofen.android.ottplayer.backend.rest.model.LoginResponse> r = new AtomicReference<>();
        com.brivofen.android.ottplayer.backend.service.MHApi.init(standIn.server.apiBaseUrl(), true);
        com.brivofen.android.ottplayer.backend.service.MHApi.getInstance().login(
                new com.brivofen.android.ottplayer.backend.service.ARestService.WrapperCallback<com.brivofen.android.ottplayer.backend.rest.model.LoginResponse>() {
                    @Override public void success(com.brivofen.android.ottplayer.backend.rest.model.LoginResponse o) { r.set(o); }
                    @Override public void failure(retrofit2.Call<com.brivofen.android.ottplayer.backend.rest.model.LoginResponse> c, Throwable t) { }
                }, "demo", "demo123", false);
        StandIn.waitFor(() -> r.get() != null, 10_000);
        com.brivofen.android.ottplayer.managers.AuthenticationManager.getInstance().setLoginData(
                new com.brivofen.android.ottplayer.model.LoginDataWrapper(r.get().getData()));
    }
}
