/*
 * Checks the legacy TV screen against a BackendServer fed from stubs/backend-data. Logging in
 * through LoginActivity must lead to MainActivity playing the requested channel from the requested
 * start, a locked channel must play only after its PIN, and Playlist must stop at both ends. setUp
 * starts a server for each test and resets the singletons that outlive a test: preferences, the
 * kept login, sticky EventBus events, and ChannelController's list and unlocks. LiveDb.fill stores
 * a login and an EPG database directly, while loginThroughForm goes through the form and runs the
 * update service the app asked for. playingUrl reads PlaybackFragment's private player by
 * reflection.
 */
package com.brivofen.android.ottplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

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
import com.brivofen.android.ottplayer.leanback.PlaybackFragment;
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.LiveTv;
import com.brivofen.android.ottplayer.leanback.Playlist;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import kotlin.Unit;
import retrofit2.Call;

/**
 * Job 18: the legacy TV screen. After a login through the root LoginActivity and its EPG update,
 * MainActivity plays the channel that was asked for; locked channels wait for their PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyTvTest {
    /**
     * A new server for each test, stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = BackendServer.start(0, new File("stubs/backend-data"));
        // commit writes at once, so base_url is stored before any activity or API call reads it.
        SharedPreferencesHelper.getAppPrefs().edit().clear().putString("base_url", server.apiBaseUrl()).commit();
        AuthenticationManager.getInstance().setLoginData(null);
        // Sticky events left by an earlier test would otherwise reach each new subscriber as soon
        // as it registers.
        EventBus.getDefault().removeAllStickyEvents();
        // channels unlocked by an earlier test are locked again; MainActivity loads the list itself
        for (ChannelItem item : ChannelController.INSTANCE.getChannelList()) {
            // This runs before the clear below, because it needs the list's items to find their
            // unlock entries.
            ChannelController.INSTANCE.removeUnlockedChannelListEntry(item);
        }
        ChannelController.INSTANCE.getChannelList().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the EPG update that the app started (Robolectric only records started services). */
    private static void runStartedEpgUpdate() {
        // create and startCommand run the service's onCreate and onStartCommand on this thread,
        // with flags 0 and start id 1.
        Robolectric.buildService(UpdateEPGDbService.class, StandIn.startedEpgUpdate()).create().startCommand(0, 1);
    }

    private static List<EPG> epgs(String channelId) {
        AtomicReference<List<EPG>> result = new AtomicReference<>();
        // The query answers through a callback, so the result is caught in the AtomicReference and
        // waited for for up to 10 s; an empty list is not null and also ends the wait.
        DBManager.Companion.getInstance(RuntimeEnvironment.getApplication()).getSortedEpgsDesc(channelId,
                ServerTimeHelper.getCurrentTimeInSecconds(), list -> {
                    result.set(DbModelMapperKt.mapEpgDbModel(list));
                    // The callback is a Kotlin function returning Unit, so the Java lambda must
                    // return Unit.INSTANCE.
                    return Unit.INSTANCE;
                });
        StandIn.waitFor(() -> result.get() != null, 10_000);
        return result.get();
    }

    private static PlaybackFragment fragment(MainActivity activity) {
        // null if no fragment sits in the container.
        return (PlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_playback_container);
    }

    /** The URL of the stream that the fragment's player was prepared with, or null. */
    private static String playingUrl(PlaybackFragment fragment) {
        try {
            Field f = PlaybackFragment.class.getDeclaredField("mPlayer");
            f.setAccessible(true);
            Player player = (Player) f.get(fragment);
            // An idle player has not been prepared or has been stopped, so it counts as playing
            // nothing.
            if (player == null || player.getPlaybackState() == Player.STATE_IDLE) return null;
            MediaItem item = player.getCurrentMediaItem();
            return item == null ? null : item.playbackProperties.uri.toString();
        } catch (ReflectiveOperationException e) {
            // Rethrown as an AssertionError, so a renamed field fails the test with its cause and
            // callers declare nothing.
            throw new AssertionError(e);
        }
    }

    /** Logs in through the root LoginActivity's form and returns the intent it goes on with. */
    private Intent loginThroughForm(Intent loginIntent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // Points the API at this test's server before the form is used.
        login.initMhApiAndStartAutoLogin(server.apiBaseUrl());
        ((EditText) login.findViewById(R.id.login_view_username)).setText("demo");
        ((EditText) login.findViewById(R.id.login_view_password)).setText("demo123");
        ((Button) login.findViewById(R.id.login_view_login_button)).performClick();
        // Must come after the click, once the app has asked for the update; the wait below needs
        // it to have run.
        runStartedEpgUpdate();
        AtomicReference<Intent> next = new AtomicReference<>();
        // Waits up to 30 s for the login activity to start something; getNextStartedActivity
        // removes the intent it returns.
        StandIn.waitFor(() -> {
            next.set(shadowOf(login).getNextStartedActivity());
            return next.get() != null;
        }, 30_000);
        return next.get();
    }

    @Test
    public void afterLoginMainActivityPlaysTheRequestedChannel() {
        // the programme on now on news24, from the stand-in's EPG as a first update stores it
        LiveDb.fill(server);
        EPG now = null;
        // The loop keeps the last current programme it meets.
        for (EPG epg : epgs("news24")) if (epg.isCurrent()) now = epg;
        assertNotNull(now);
        // a fresh start: nothing stored but the backend's address
        AuthenticationManager.getInstance().setLoginData(null);
        SharedPreferencesHelper.getAppPrefs().edit().clear().putString("base_url", server.apiBaseUrl()).commit();

        Intent tv = loginThroughForm(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("chan_id", "news24").putExtra("start", now.getStart().longValue()));
        // The login must hand on to MainActivity, keeping the chan_id and start extras for the
        // next build.
        assertEquals(MainActivity.class.getName(), tv.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tv).setup().get();
        PlaybackFragment fragment = fragment(activity);
        StandIn.waitFor(() -> playingUrl(fragment) != null, 15_000);
        // The begin parameter equals the start extra, showing that the requested programme's start
        // reaches the stream URL.
        assertEquals(server.apiBaseUrl() + "playlists/news24/playlist.m3u8?begin=" + now.getStart() + "&notoken=1",
                playingUrl(fragment));
        // The controller must also record news24 as the current channel.
        assertEquals("news24", ChannelController.INSTANCE.getCurrentChannel().getId());
    }

    @Test
    public void lockedChannelWaitsForItsPinAndZappingMovesOn() {
        LiveDb.fill(server);
        // No login form here: LiveDb.fill has already stored the login that MainActivity needs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("chan_id", "night")).setup().get();
        PlaybackFragment fragment = fragment(activity);
        View locked = activity.findViewById(R.id.main_locked_channel_layout);
        StandIn.waitFor(() -> locked.getVisibility() == View.VISIBLE, 15_000);
        // While the lock screen is shown, the player must be unprepared or idle.
        assertNull(playingUrl(fragment));

        EditText pin = locked.findViewById(R.id.password_field_et);
        // the fourth digit's release checks the PIN: a wrong one clears the field
        pin.setText("1234");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        // Runs the work that the key event posted to the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", pin.getText().toString());
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertNull(playingUrl(fragment));

        // This PIN is accepted: the lock layout goes and night plays.
        pin.setText("0000");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        StandIn.waitFor(() -> playingUrl(fragment) != null, 15_000);
        assertEquals(View.GONE, locked.getVisibility());
        assertTrue(playingUrl(fragment).contains("playlists/night/"));

        // channel up goes on to the next channel of the list ("music" follows "night")
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_UP));
        StandIn.waitFor(() -> playingUrl(fragment) != null && playingUrl(fragment).contains("playlists/music/"), 15_000);
    }

    @Test
    public void playlistStopsAtItsEnds() {
        EPG first = new EPG(200L, "news", "a", 100L, "News 24", "news24", "", List.of());
        EPG second = new EPG(300L, "news", "b", 200L, "News 24", "news24", "", List.of());
        Playlist playlist = new Playlist();
        playlist.add(first);
        playlist.add(second);
        // findCurrentPosition(first) gives first's index, so the list starts on the first entry.
        playlist.setCurrentPosition(playlist.findCurrentPosition(first));

        assertNull(playlist.getPrevious());
        // previous() at the start returns null, and the assertion on getNext below shows it did
        // not move the position.
        assertNull(playlist.previous());
        assertSame(second, playlist.getNext());
        assertSame(second, playlist.next());
        // next() past the end returns null and leaves the position on second, which is why
        // previous() on the last line returns first.
        assertNull(playlist.next());
        // findCurrentPosition must map second back to its own index.
        assertSame(second, playlist.getPlaylist().get(playlist.findCurrentPosition(second)));
        assertSame(first, playlist.previous());
    }

    /** A direct login and EPG update, as the app's first start leaves them. */
    static final class LiveDb {
        static void fill(BackendServer server) {
            // Sets up MHApi on this server before the login call below.
            MHApi.init(server.apiBaseUrl(), true);
            AtomicReference<LoginResponse> login = new AtomicReference<>();
            MHApi.getInstance().login(new ARestService.WrapperCallback<LoginResponse>() {
                @Override public void success(LoginResponse object) { login.set(object); }
                // A refused login is ignored here, so it shows up as the 10 s wait below failing.
                @Override public void failure(Call<LoginResponse> call, Throwable t) { }
            }, "demo", "demo123", false);
            StandIn.waitFor(() -> login.get() != null, 10_000);
            // Stores the login so later API calls and MainActivity see a logged-in user.
            AuthenticationManager.getInstance().setLoginData(new LoginDataWrapper(login.get().getData()));
            // PostEvents is set, so the update runs as the app's first start would run it.
            LiveTv.runEpgUpdate(new Intent(RuntimeEnvironment.getApplication(), UpdateEPGDbService.class)
                    .putExtra("PostEvents", true));
        }
    }
}
