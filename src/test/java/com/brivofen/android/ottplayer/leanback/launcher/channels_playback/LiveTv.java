/*
 * Builds the state ChannelsPlaybackTest starts from, inside the Robolectric process. A
 * BackendServer is started with port 0 over stubs/backend-data, and its base URL is stored in
 * preferences and given to MHApi. Then comes a login, the channel list in ChannelController and an
 * EPG update through UpdateEPGDbService. The constructor's order matters: each request needs the
 * base URL, and the player state needs the login, before it. The static helpers read programmes
 * back from DBManager to build intents and expected URLs, and call() makes MHApi's callback
 * requests blocking by polling an Answer.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.dbupdateservice.DbModelMapperKt;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import kotlin.Unit;
import retrofit2.Call;

/**
 * The state the live player starts from, reached the way the app reaches it: the stand-in
 * backend behind the stored base_url, a login, the channel list in ChannelController and the EPG
 * table filled by UpdateEPGDbService.
 */
public final class LiveTv {
    final BackendServer server;
    final String token;

    LiveTv(String user, String password) {
        server = BackendServer.start(0, new File("stubs/backend-data"));
        // Preferences are cleared before base_url is written, so values left by an earlier test
        // don't carry over. commit() writes synchronously, before MHApi is set up.
        SharedPreferencesHelper.getAppPrefs().edit().clear()
                .putString("base_url", server.apiBaseUrl()).commit();
        // Sticky events left from earlier tests are removed; otherwise UpdateDone, subscribing
        // sticky, would receive an old DbUpdateFinishedEvent and report done at once.
        EventBus.getDefault().removeAllStickyEvents();
        MHApi.init(server.apiBaseUrl(), true);

        LoginResponse login = call(cb -> MHApi.getInstance().login(cb, user, password, false));
        AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper(login.getData()));
        // The token is read back from AuthenticationManager, so tests compare against the value
        // the app itself holds.
        token = AuthenticationManager.getInstance().getLoginData().getAccessToken();

        ChannelsResponse channels = call(cb -> MHApi.getInstance().getAvailableChannels(cb));
        ChannelController.INSTANCE.updateChannelSettings(new ArrayList<Channel>(channels.getData().values()), null, null);
        // The list is sorted after the update, so channel order (which channel up follows) comes
        // from sortChannelList and not from the order of the response map's values.
        ChannelController.INSTANCE.sortChannelList();
        // channels unlocked by an earlier test are locked again
        for (ChannelItem item : ChannelController.INSTANCE.getChannelList()) {
            ChannelController.INSTANCE.removeUnlockedChannelListEntry(item);
        }

        // runEpgUpdate returns only after a DbUpdateFinishedEvent arrives, which this update has
        // to produce.
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateEPGDbService.class)
                .putExtra("PostEvents", true);
        runEpgUpdate(update);
    }

    /** Hears the end of an EPG update, even where another subscriber takes the sticky event away. */
    public static final class UpdateDone {
        /**
         * volatile, because the event can be delivered on a different thread from the one polling
         * in runEpgUpdate.
         */
        volatile boolean done;

        /**
         * A sticky subscription also receives an event posted before registration, so an update
         * that finishes early is still seen.
         */
        @Subscribe(sticky = true)
        public void onFinished(DbUpdateFinishedEvent event) {
            done = true;
        }
    }

    /** Runs UpdateEPGDbService with the given intent and waits until it has finished. */
    public static void runEpgUpdate(Intent update) {
        UpdateDone listener = new UpdateDone();
        EventBus.getDefault().register(listener);
        try {
            // After create(), startCommand passes flags 0 and start id 1 to the service's
            // onStartCommand.
            Robolectric.buildService(UpdateEPGDbService.class, update).create().startCommand(0, 1);
            StandIn.waitFor(() -> listener.done, 30_000);
        } finally {
            // The listener is unregistered even after a timeout, and the sticky finish event is
            // removed, so the next update waits for its own.
            EventBus.getDefault().unregister(listener);
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    void stop() {
        server.stop();
    }

    /** The channel's programmes from the DB, newest first, as the player reads them. */
    static List<EPG> epgs(String channelId) {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<List<EPG>> result = new AtomicReference<>();
        // The DB answers through a callback with the current server time in seconds, so the mapped
        // result is kept in an AtomicReference and polled for up to 10 seconds.
        DBManager.Companion.getInstance(context).getSortedEpgsDesc(channelId, ServerTimeHelper.getCurrentTimeInSecconds(),
                list -> {
                    result.set(DbModelMapperKt.mapEpgDbModel(list));
                    // Returns Unit because the callback is a Kotlin function type.
                    return Unit.INSTANCE;
                });
        StandIn.waitFor(() -> result.get() != null, 10_000);
        return result.get();
    }

    static EPG current(String channelId) {
        for (EPG epg : epgs(channelId)) {
            // Returns the first programme, in the order epgs gives, for which isCurrent is true.
            if (epg.isCurrent()) return epg;
        }
        throw new AssertionError("no programme on now on " + channelId);
    }

    /** A programme of the channel that has ended. */
    static EPG past(String channelId) {
        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        for (EPG epg : epgs(channelId)) {
            // The first ended programme in the order epgs gives. For example, with now at 500 and
            // stops listed as 600, 450 and 300, it returns the one stopping at 450.
            if (epg.getStop() < now) return epg;
        }
        throw new AssertionError("no past programme on " + channelId);
    }

    /** The extras LauncherActivity.playEpg gives ChannelsActivity. */
    static Intent playIntent(String channelId, long epgStart) {
        // The position is -1 and the favourite flag false, so the channel id and start are the
        // values that vary between tests.
        return new Intent(RuntimeEnvironment.getApplication(), ChannelsActivity.class)
                .putExtra("CHANNEL_ID_KEY", channelId)
                .putExtra("CHANNEL_POSITION_KEY", -1L)
                .putExtra("CHANNEL_EPG_START_KEY", epgStart)
                .putExtra("FAVORITE_CHANNEL_ID_KEY", false);
    }

    /**
     * Holds one callback's outcome. Each method writes result or failure before done, and since
     * all three are volatile, a poller that sees done also sees that value.
     */
    static final class Answer<T> implements ARestService.WrapperCallback<T> {
        volatile T result;
        volatile Throwable failure;
        volatile boolean done;

        @Override public void success(T object) { result = object; done = true; }
        @Override public void failure(Call<T> call, Throwable t) { failure = t; done = true; }
    }

    interface Request<T> {
        void send(ARestService.WrapperCallback<T> callback);
    }

    static <T> T call(Request<T> request) {
        Answer<T> answer = new Answer<>();
        request.send(answer);
        StandIn.waitFor(() -> answer.done, 10_000);
        // A null result counts as a failure even after success(null), and the recorded Throwable,
        // which may be null, becomes the cause.
        if (answer.result == null) throw new AssertionError("request failed", answer.failure);
        return answer.result;
    }

}
