/*
 * Starts a local BackendServer for each test and points the app at it, and offers static helpers
 * that tests call between Robolectric steps. The constructor resets app prefs, login state, MHApi
 * and sticky EventBus events, so each test starts like a fresh install. waitFor is the shared
 * polling loop that runs the main looper; Api, LoginTest and the other helpers here depend on it.
 * networkAvailable, startedEpgUpdate and fillEpg reproduce platform events the app waits for.
 * answersOnMainThread and onlyThisMachine change settings for the whole process: the first only
 * once, the second until a caller restores the selector it returns.
 */
package com.brivofen.android.ottplayer.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.backend.service.MHApi;
import com.brivofen.android.ottplayer.dbupdateservice.BaseUpdateDbService;
import com.brivofen.android.ottplayer.dbupdateservice.DbUpdateFinishedEvent;
import com.brivofen.android.ottplayer.dbupdateservice.UpdateEPGDbService;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backendstub.BackendServer;

/** The stand-in backend for a test, with the app's base_url pointed at it. */
public final class StandIn {
    public final BackendServer server;

    public StandIn() {
        // Serves the data under stubs/backend-data, a path relative to the test's working
        // directory.
        server = BackendServer.start(0, new File("stubs/backend-data"));
        // clear() runs before the puts, so keys left by an earlier test are dropped; commit()
        // writes synchronously before the app reads base_url.
        SharedPreferencesHelper.getAppPrefs().edit().clear()
                .putString("base_url", server.apiBaseUrl()).putString("cms_url", server.baseUrl()).commit();
        // a fresh process: no login kept, the REST client on the stand-in
        AuthenticationManager.getInstance().setLoginData(null);
        MHApi.init(server.apiBaseUrl(), true);
        // Clears sticky events, so a DbUpdateFinishedEvent left from an earlier test cannot end
        // fillEpg's wait early.
        EventBus.getDefault().removeAllStickyEvents();
    }

    public void stop() {
        server.stop();
    }

    /** The network comes up: the callbacks that the app registered hear of it. */
    public static void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Iterates over a copy, so callbacks that register or unregister inside onAvailable do not
        // disturb the loop.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * Static and checked under synchronized, so the VM-name switch happens at most once per
     * process.
     */
    private static boolean answersOnMainThread;

    /**
     * On a device Retrofit hands its answers to the main thread, where the app sets its LiveData. It
     * picks that from the VM name when first used, so the VM is named as on a device while Retrofit
     * starts (after OkHttp has picked its own platform).
     */
    public static synchronized void answersOnMainThread() {
        if (answersOnMainThread) return;
        answersOnMainThread = true;
        // Creating an OkHttpClient first lets OkHttp choose its platform while the real VM name is
        // still set.
        new okhttp3.OkHttpClient();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            // Restored in finally, so the real VM name comes back even if the builder throws.
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * Hosts written in the code are never called: every address but this machine's goes to a closed
     * local port, so such a request fails at once, as offline. Gives the selector it replaced.
     */
    public static ProxySelector onlyThisMachine() {
        int closedPort;
        // Port 0 lets the OS pick a free port; the socket is closed when the try block ends,
        // leaving a port that nothing here listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        } catch (IOException e) {
            // Failing to get a port aborts the test as an assertion error rather than a checked
            // exception.
            throw new AssertionError(e);
        }
        ProxySelector replaced = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "127.0.0.1".equals(uri.getHost()) ? List.of(Proxy.NO_PROXY)
                        : List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return replaced;
    }

    /** The intent of the EPG update that the app started (Robolectric only records started services). */
    public static Intent startedEpgUpdate() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> started = new AtomicReference<>();
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            // Drains the started-service queue. Services other than UpdateEPGDbService are thrown
            // away and cannot be read by a later getNextStartedService call.
            while (i != null && !UpdateEPGDbService.class.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(app).getNextStartedService();
            }
            started.set(i);
            return i != null;
        }, 10_000);
        return started.get();
    }

    /** Runs the EPG update service that fills the epg table, as its worker would, and waits for it to finish. */
    public static void fillEpg() {
        // The service gets the PostEvents extra, with which fillEpg expects it to post the
        // DbUpdateFinishedEvent it waits for.
        Intent intent = new Intent().putExtra("PostEvents", true);
        UpdateEPGDbService service = Robolectric.buildService(UpdateEPGDbService.class, intent).create().get();
        try {
            // protected in IntentService: the test hands the intent over as the service's worker would
            Method handle = BaseUpdateDbService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Up to 20 s for the sticky finished event.
        waitFor(() -> EventBus.getDefault().getStickyEvent(DbUpdateFinishedEvent.class) != null, 20_000);
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // With a 10_000 ms timeout and 20 ms sleeps, the loop runs about 500 rounds at most; with
        // 0 it runs the looper once, checks, and then throws unless the condition already holds.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Running the queued main-looper tasks is what delivers callbacks posted from
            // background threads, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
