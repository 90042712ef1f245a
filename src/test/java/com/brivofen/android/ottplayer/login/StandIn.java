package com.brivofen.android.ottplayer.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/** The stand-in backend for a test, with the app's base_url pointed at it. */
public final class StandIn {
    public final BackendServer server;

    public StandIn() {
        server = BackendServer.start(0, new File("stubs/backend-data"));
        SharedPreferencesHelper.getAppPrefs().edit().clear()
                .putString("base_url", server.apiBaseUrl()).putString("cms_url", server.baseUrl()).commit();
        // a fresh process: no login kept, the REST client on the stand-in
        AuthenticationManager.getInstance().setLoginData(null);
        MHApi.init(server.apiBaseUrl(), true);
        EventBus.getDefault().removeAllStickyEvents();
    }

    public void stop() {
        server.stop();
    }

    /** The network comes up: the callbacks that the app registered hear of it. */
    public static void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
