/*
 * Builds a logged-in test session and gives tests blocking access to the app's asynchronous
 * layers. The constructor starts a BackendServer over stubs/backend-data and points the app's
 * base_url and MHApi at it. It then logs in, loads channels and categories into ChannelController
 * and fills the epg table through StandIn.fillEpg, with each step waiting for the answer before
 * the next. The static helpers read that state back: programmes and at read the epg table through
 * DBManager, reminders and clearReminders work on reminder_schedule, and setClock moves
 * ServerTimeHelper. call and waitFor turn every callback into a blocking call by driving
 * Robolectric's main looper until a result arrives.
 */
package com.brivofen.android.ottplayer.epggrid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;
import retrofit2.Call;

/**
 * A logged-in user against the stand-in backend, as the app has it after login: base_url and MHApi
 * point at the stand-in, the token is kept, ChannelController holds the channels and the epg table
 * was filled by UpdateEPGDbService.
 */
public final class Session {
    public final BackendServer server;
    public final String token;

    public Session(String user, String password) {
        server = BackendServer.start(0, new File("stubs/backend-data"));
        // Clearing all preferences drops whatever an earlier test left. commit, unlike apply,
        // writes before returning, so base_url is stored before MHApi is set up.
        SharedPreferencesHelper.getAppPrefs().edit().clear().putString("base_url", server.apiBaseUrl()).commit();
        // Sticky events from an earlier test would otherwise be delivered to subscribers
        // registered during this one.
        EventBus.getDefault().removeAllStickyEvents();
        MHApi.init(server.apiBaseUrl(), true);

        // call blocks until the login callback fires, so the access token is readable on the next
        // lines; a failed login surfaces as AssertionError.
        LoginResponse login = call(cb -> MHApi.getInstance().login(cb, user, password, false));
        AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper(login.getData()));
        // Kept for get, which sends it as a Bearer header on every raw request.
        token = login.getData().getAccessToken();

        ChannelsResponse channels = call(cb -> MHApi.getInstance().getAvailableChannels(cb));
        // The response holds a map; its values are copied in the map's iteration order, which is
        // the order ChannelController receives.
        ArrayList<Channel> list = new ArrayList<>(channels.getData().values());
        ChannelController.INSTANCE.updateChannelSettings(list, new HashMap<>(), Collections.emptyList());
        ChannelController.INSTANCE.onChannelsDataChanged();
        java.util.Map<String, com.brivofen.android.ottplayer.model.ChannelCategoryWrapper> categories =
                call(cb -> MHApi.getInstance().getChannelCategories(cb));
        ChannelController.INSTANCE.onCategoriesReceived(categories);

        StandIn.fillEpg();
    }

    public void stop() {
        // Reporting the machine's own time resets ServerTimeHelper, so a clock moved by setClock
        // does not carry into the next test.
        ServerTimeHelper.onServerTimeReceived(System.currentTimeMillis() / 1000);
        server.stop();
    }

    public static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** The programmes of a channel that the epg table holds, in start order. */
    public static List<EPG> programmes(String channelId) {
        // The query takes a list of ids and answers with a map keyed by channel id, so the one
        // channel's list is taken out with get.
        List<EpgDbModel> db = DBManager.Companion.getInstance(app())
                .getSortedEpgsAcs(new ArrayList<>(List.of(channelId)), 0L).get(channelId);
        List<EPG> out = new ArrayList<>();
        // Each row is mapped back to the REST EPG model, so results have the same type the REST
        // layer uses.
        for (EpgDbModel m : db) out.add(DbModelMapperKt.mapEpgDbModel(m));
        return out;
    }

    public static long now() {
        return ServerTimeHelper.getCurrentTimeInSecconds();
    }

    /** The programme of the channel that runs at the given time (seconds). */
    public static EPG at(String channelId, long time) {
        // The interval is half-open. A programme from 1000 to 1600 matches times 1000 through
        // 1599, and at 1600 the one starting at 1600 is chosen.
        for (EPG e : programmes(channelId)) if (e.getStart() <= time && time < e.getStop()) return e;
        // A gap in the table or a time outside it fails the test instead of returning null.
        throw new AssertionError("no programme on " + channelId + " at " + time);
    }

    /** The reminders that reminder_schedule holds for a channel. */
    public static List<ReminderModel> reminders(String channelId) {
        // The database answers through a callback. The AtomicReference carries the list back to
        // this thread, and null means no answer yet.
        AtomicReference<List<ReminderModel>> r = new AtomicReference<>();
        DBManager.Companion.getInstance(app()).getRemindersByChannel(channelId, list -> {
            r.set(list);
            // The Kotlin lambda must return Unit, which Java has to return explicitly.
            return kotlin.Unit.INSTANCE;
        });
        // waitFor throws after 5 seconds without an answer, so this method never returns null.
        waitFor(() -> r.get() != null, 5_000);
        return r.get();
    }

    /** Empties reminder_schedule (the database outlives a test) and the reminder checks. */
    public static void clearReminders() {
        ReminderHelper.INSTANCE.releaseReminderTask();
        // With Long.MAX_VALUE as the limit every reminder counts as expired, so the whole table
        // goes.
        DBManager.Companion.getInstance(app()).deleteExpiredReminders(Long.MAX_VALUE);
        // Deletion completes asynchronously. The wait polls only channel "one", so it confirms
        // emptiness for that channel's reminders.
        waitFor(() -> reminders("one").isEmpty(), 5_000);
    }

    /** Moves the app's clock (ServerTimeHelper) so that it reads the given time, in seconds. */
    public static void setClock(long seconds) {
        ServerTimeHelper.onServerTimeReceived(seconds);
        // Allows 2 seconds of slack: set 5000 and read 5001 passes, read 5003 fails.
        if (Math.abs(now() - seconds) > 2) throw new AssertionError("clock not set: " + now() + " vs " + seconds);
    }

    /** The stand-in's answer to an authorised GET, as text. */
    public String get(String path) {
        try {
            // Goes straight over HttpURLConnection rather than MHApi, so the result is the raw
            // text the server sends.
            HttpURLConnection c = (HttpURLConnection) new URL(server.apiBaseUrl() + path).openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            // On an error status getInputStream throws IOException, which becomes an
            // AssertionError below; try-with-resources closes the stream.
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adapts any MHApi method that takes a WrapperCallback, so call can supply the callback itself
     * and wait on it.
     */
    public interface Request<T> {
        void send(ARestService.WrapperCallback<T> callback);
    }

    public static <T> T call(Request<T> request) {
        // The two references carry the outcome back from whichever thread answers. A success with
        // a null object does not count as an answer, so it times out after 10 seconds.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        request.send(new ARestService.WrapperCallback<T>() {
            @Override public void success(T object) { result.set(object); }
            @Override public void failure(Call<T> call, Throwable t) { failure.set(t); }
        });
        // Idling the main looper lets callbacks posted to it run; answers delivered elsewhere are
        // picked up by the polling.
        waitFor(() -> result.get() != null || failure.get() != null, 10_000);
        if (failure.get() != null) throw new AssertionError(failure.get());
        return result.get();
    }

    /** Runs the main looper (and its clock, by small steps) until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is wall-clock time, while each pass also moves the looper's own clock 50 ms
        // forward.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Runs every task due within the next 50 ms of looper time, delayed posts included, so
            // timed work in the app advances with the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked only after the first idle, so even a condition already true costs one 50 ms
            // step.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
            try {
                // The sleep gives background threads real time to deliver their answers.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
