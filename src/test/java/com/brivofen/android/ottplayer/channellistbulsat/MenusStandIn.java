/*
 * Brings up a BackendServer over the files in stubs/backend-data, points the app at it, and then
 * replays the launcher's startup: login, channels, settings, channel categories and finally the
 * EPG. The constructor empties the preferences, drops any login data and removes sticky events, so
 * each instance starts with no user. call turns each callback-based MHApi request into a blocking
 * one. The builder methods return this so that setUp can chain them.
 */
package com.brivofen.android.ottplayer.channellistbulsat;

import com.brivofen.android.ottplayer.backend.rest.model.Channel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.controller.ChannelController;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import backendstub.BackendServer;
import retrofit2.Call;

/**
 * The stand-in backend for the channel list, channels menu and archive tests: base_url points at
 * it, a user logs in through MHApi, and the channels, channel categories and EPG reach
 * ChannelController and the DB through the calls the launcher and the EPG update make.
 */
public final class MenusStandIn {
    public final BackendServer server;

    public MenusStandIn() {
        // Port 0 is passed to start; apiBaseUrl then reports the address the app is given.
        server = BackendServer.start(0, new File("stubs/backend-data"));
        // commit writes synchronously, so the new base_url is in place before any request is
        // built.
        SharedPreferencesHelper.getAppPrefs().edit().clear()
                .putString("base_url", server.apiBaseUrl()).commit();
        AuthenticationManager.getInstance().setLoginData(null);
        EventBus.getDefault().removeAllStickyEvents();
    }

    public void stop() {
        server.stop();
    }

    /** What a WrapperCallback heard: the result or the failure. */
    public static final class Answer<T> implements ARestService.WrapperCallback<T> {
        public volatile T result;
        public volatile boolean done;

        @Override public void success(T object) { result = object; done = true; }
        /**
         * A failure only marks done, so call returns null for it.
         */
        @Override public void failure(Call<T> call, Throwable t) { done = true; }
    }

    public static <T> T call(Consumer<Answer<T>> request) {
        Answer<T> a = new Answer<>();
        request.accept(a);
        // Waits up to 10 seconds for either callback; after a failure, result stays null.
        StandIn.waitFor(() -> a.done, 10_000);
        return a.result;
    }

    /** Logs in as the login screen does, then loads channels, settings and channel categories as the launcher does. */
    public MenusStandIn loginAndLoadChannels(String user, String password) {
        MHApi.init(server.apiBaseUrl(), true);
        LoginResponse login = call(cb -> MHApi.getInstance().login(cb, user, password, false));
        // A failed login leaves login null, and getData then throws.
        AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper(login.getData()));

        ChannelsResponse channels = call(cb -> MHApi.getInstance().getAvailableChannels(cb));
        SettingsWrapper settings = call(cb -> MHApi.getInstance().getSettings(cb));
        // Settings are applied to the channel list before sorting and before the categories
        // arrive, in the order the launcher uses.
        ChannelController.INSTANCE.updateChannelSettings(new ArrayList<Channel>(channels.getData().values()),
                settings.getSavedChannelPreffs(), settings.getSavedDeviceSettingsItemList());
        ChannelController.INSTANCE.sortChannelList();
        Map<String, ChannelCategoryWrapper> categories = call(cb -> MHApi.getInstance().getChannelCategories(cb));
        ChannelController.INSTANCE.onCategoriesReceived(categories);
        // onChannelsDataChanged comes last, once both channels and categories are in the
        // controller.
        ChannelController.INSTANCE.onChannelsDataChanged();
        return this;
    }

    /** Runs the EPG update service that fills the epg table, and waits for it to finish. */
    public MenusStandIn fillEpg() {
        StandIn.fillEpg();
        return this;
    }

}
