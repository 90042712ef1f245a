/*
 * Drives ChannelsActivity under Robolectric and checks what the live player is given to play. Each
 * test builds a LiveTv (login, channel list and EPG table) and opens the activity with the
 * launcher's extras. It then polls the fragment's player adapter for the media URL. The fragment's
 * controlGlue and exoPlayer fields are private and are read by reflection, so renaming either
 * field turns these tests into AssertionErrors. waitForUrl polls until the URL names the expected
 * channel, which gives zaps and unlocks time to finish asynchronously.
 */
package com.brivofen.android.ottplayer.leanback.launcher.channels_playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.LeanbackPlayerAdapter;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.login.StandIn;
import com.brivofen.android.ottplayer.utils.PlayEpgUtilKt;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Job 3: live TV. A channel opened as the launcher opens it plays the stand-in's stream with the
 * user's token; channel up zaps to the next channel; locked and paid channels are held back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsPlaybackTest {
    private LiveTv tv;

    @After
    public void tearDown() {
        // tv is null when a test failed before creating LiveTv; the check keeps a
        // NullPointerException here from hiding the real failure.
        if (tv != null) tv.stop();
    }

    private static ChannelsPlaybackFragment fragment(ChannelsActivity activity) {
        // The playback fragment is looked up by its container id in the activity layout. If it is
        // absent, the helpers below fail with a NullPointerException.
        return (ChannelsPlaybackFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playback_controls_fragment);
    }

    /** The player adapter of the fragment's control glue (private to the fragment). */
    private static LeanbackPlayerAdapter adapter(ChannelsPlaybackFragment fragment) {
        try {
            Field f = ChannelsPlaybackFragment.class.getDeclaredField("controlGlue");
            f.setAccessible(true);
            ChannelsControlGlue glue = (ChannelsControlGlue) f.get(fragment);
            // The glue is null until the fragment has built it, and playingUrl treats that the
            // same as nothing playing.
            return glue == null ? null : glue.getPlayerAdapter();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as AssertionError, so a renamed or retyped field
            // fails the test directly.
            throw new AssertionError(e);
        }
    }

    private static String playingUrl(ChannelsPlaybackFragment fragment) {
        LeanbackPlayerAdapter adapter = adapter(fragment);
        // Returns null instead of throwing before any source is prepared, which lets waitForUrl
        // keep polling and lets the locked and paid tests assert that nothing plays.
        if (adapter == null || adapter.getMediaSource() == null) return null;
        MediaItem item = adapter.getMediaSource().getMediaItem();
        return item.playbackProperties.uri.toString();
    }

    private static String waitForUrl(ChannelsPlaybackFragment fragment, String channelId) {
        StandIn.waitFor(() -> {
            String url = playingUrl(fragment);
            // The slash on both sides of the id makes this match a whole path segment, so waiting
            // for "one" is not satisfied by a URL under playlists/oneplus/.
            return url != null && url.contains("playlists/" + channelId + "/");
        }, 15_000);
        // The URL is read again after the wait, so callers compare the full URL, including its
        // begin and end parameters.
        return playingUrl(fragment);
    }

    private ChannelsActivity open(String channelId, long epgStart) {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // view exist when this returns.
        return Robolectric.buildActivity(ChannelsActivity.class, LiveTv.playIntent(channelId, epgStart)).setup().get();
    }

    private static void press(View view, int keyCode) {
        // Both the down and up events are sent, so a handler that acts on either edge sees the
        // key.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void openedChannelPlaysStreamWithTokenAndChannelUpZapsToNext() {
        tv = new LiveTv("demo", "demo123");
        EPG now = LiveTv.current("one");
        ChannelsActivity activity = open("one", now.getStart());
        ChannelsPlaybackFragment fragment = fragment(activity);

        String url = waitForUrl(fragment, "one");
        // For the programme on now, the URL carries begin and notoken=1 but no end. For example, a
        // start of 1700 gives playlist.m3u8?begin=1700&notoken=1.
        assertEquals(tv.server.apiBaseUrl() + "playlists/one/playlist.m3u8?begin=" + now.getStart() + "&notoken=1", url);
        LeanbackPlayerAdapter adapter = adapter(fragment);
        // The access token reaches the stream as an "Authorization: Bearer <token>" default
        // request property on the data source factory.
        assertEquals("Bearer " + tv.token,
                adapter.getHttpDataSourceFactory().getDefaultRequestProperties().getSnapshot().get("Authorization"));
        // the player was prepared with that source (ExoPlayer finds no decoders here, so the job
        // is followed to the prepared source and the player's state)
        Player player = (Player) getPlayer(fragment);
        // Any state other than STATE_IDLE shows that the player was prepared with a source.
        assertTrue(player.getPlaybackState() != Player.STATE_IDLE);

        // channel up: the next channel of the stand-in's list ("news24" follows "one")
        press(fragment.requireView(), KeyEvent.KEYCODE_CHANNEL_UP);
        String next = waitForUrl(fragment, "news24");
        // The channel reached by zapping begins at its own current programme, not at the start
        // time that was given for "one".
        assertEquals(tv.server.apiBaseUrl() + "playlists/news24/playlist.m3u8?begin=" + LiveTv.current("news24").getStart()
                + "&notoken=1", next);
    }

    private static Object getPlayer(ChannelsPlaybackFragment fragment) {
        try {
            Field f = ChannelsPlaybackFragment.class.getDeclaredField("exoPlayer");
            f.setAccessible(true);
            return f.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void channelStartedWithoutStartPlaysTheProgrammeOnNow() {
        tv = new LiveTv("demo", "demo123");
        // as the reminder's "Watch" and the channel lists start it: no start time
        PlayEpgUtilKt.playEpg(RuntimeEnvironment.getApplication(), "news24", null, false, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ChannelsPlaybackFragment fragment = fragment(Robolectric.buildActivity(ChannelsActivity.class, started).setup().get());

        // With no start given, the URL must equal the one an explicit start of the current
        // programme would produce.
        assertEquals(tv.server.apiBaseUrl() + "playlists/news24/playlist.m3u8?begin=" + LiveTv.current("news24").getStart()
                + "&notoken=1", waitForUrl(fragment, "news24"));
    }

    @Test
    public void pastProgrammePlaysItsRangeWithBeginAndEnd() {
        tv = new LiveTv("demo", "demo123");
        EPG past = LiveTv.past("news24");
        ChannelsPlaybackFragment fragment = fragment(open("news24", past.getStart()));

        // A programme that has ended adds end=<stop> after notoken. For example, a start of 100
        // and a stop of 200 give ?begin=100&notoken=1&end=200.
        assertEquals(tv.server.apiBaseUrl() + "playlists/news24/playlist.m3u8?begin=" + past.getStart()
                + "&notoken=1&end=" + past.getStop(), waitForUrl(fragment, "news24"));
    }

    @Test
    public void lockedChannelPlaysOnlyAfterTheRightPin() {
        tv = new LiveTv("demo", "demo123");
        // The lock view must appear before any PIN is typed, and nothing may play while it is
        // shown.
        ChannelsPlaybackFragment fragment = fragment(open("night", -1L));
        StandIn.waitFor(fragment::isLockedChannelViewVisible, 10_000);
        EditText pin = fragment.requireView().findViewById(R.id.password_field_et);

        // setText raises no key event, so a key press follows to make the fragment check the PIN.
        // A wrong PIN empties the field and keeps the lock in place.
        pin.setText("111");
        press(pin, KeyEvent.KEYCODE_1);
        StandIn.waitFor(() -> pin.getText().length() == 0, 5_000);
        assertTrue(fragment.isLockedChannelViewVisible());
        assertNull(playingUrl(fragment));

        // After PIN 000, the same channel starts playing and the lock view is gone.
        pin.setText("000");
        press(pin, KeyEvent.KEYCODE_0);
        // If no stream appears within the wait, the null URL makes contains throw, which fails the
        // test.
        assertTrue(waitForUrl(fragment, "night").contains("playlists/night/"));
        assertFalse(fragment.isLockedChannelViewVisible());
    }

    @Test
    public void paidChannelWithoutSubscriptionShowsItsNoticeAndDoesNotPlay() {
        tv = new LiveTv("demo", "demo123");
        ChannelsPlaybackFragment fragment = fragment(open("cinema", -1L));

        // The notice alone is not enough; the URL check below confirms that no stream was
        // prepared.
        StandIn.waitFor(fragment::isNoSubscriptionViewVisible, 10_000);
        assertNull(playingUrl(fragment));
    }

    @Test
    public void keyHandlerOpensTheScreensOfItsKeys() {
        tv = new LiveTv("demo", "demo123");
        EPG now = LiveTv.current("one");
        ChannelsActivity activity = open("one", now.getStart());

        // key downs are left to the others
        assertFalse(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE), now));
        // GUIDE and MENU need a programme
        assertFalse(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE), null));

        // Handled keys return true and start ChannelsMenuActivity with a channels_menu_state int
        // extra: 5 for GUIDE, 2 for SEARCH and 1 for MENU, as asserted here.
        assertTrue(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE), now));
        // getNextStartedActivity takes the intent off Robolectric's queue, so each later call sees
        // only the screen the next key opened.
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelsMenuActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(5, grid.getIntExtra("channels_menu_state", -1));
        assertEquals("one", grid.getStringExtra("selected_channel"));

        assertTrue(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH), now));
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelsMenuActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("channels_menu_state", -1));

        assertTrue(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU), now));
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertNotNull(menu);
        assertEquals(1, menu.getIntExtra("channels_menu_state", -1));
        // MENU also carries the programme's start in current_epg_start, compared here as a
        // primitive long.
        assertEquals(now.getStart().longValue(), menu.getLongExtra("current_epg_start", -1));

        // a key without a screen is not handled
        assertFalse(activity.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5), now));
    }
}
