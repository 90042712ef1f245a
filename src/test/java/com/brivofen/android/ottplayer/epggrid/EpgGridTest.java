/*
 * Opens ChannelsMenuActivity in its guide state under Robolectric, with a Session logged in and
 * reminders cleared, and checks the EpgGridFragment against the programmes Session reports.
 * openGuide builds the activity and waits until the programme rows match the channel column in
 * count. One test compares data and on-screen text at the current time. The other drives the grid
 * with DPAD keys and relies on Focus, registered on the EventBus, to learn which programme holds
 * focus from EpgSelectedEvent.
 */
package com.brivofen.android.ottplayer.epggrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.epggrid.channels.ChannelGridModel;
import com.brivofen.android.ottplayer.epggrid.channels.ChannelsGridAdapter;
import com.brivofen.android.ottplayer.epggrid.epg.EpgGridAdapter;
import com.brivofen.android.ottplayer.epggrid.epg.EpgModel;
import com.brivofen.android.ottplayer.epggrid.epg.EpgSelectedEvent;
import com.brivofen.android.ottplayer.leanback.channelsmenu.ChannelsMenuActivity;
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity;
import com.brivofen.android.ottplayer.utils.TimeUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the programme guide opened from the player's GUIDE key (ChannelsMenuActivity, state 5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class EpgGridTest {
    private Session session;
    private ActivityController<ChannelsMenuActivity> controller;

    private final Focus focus = new Focus();

    @Before
    public void setUp() {
        session = new Session("demo", "demo123");
        // Clears reminders so that one left by an earlier run cannot satisfy the reminder wait.
        Session.clearReminders();
        EventBus.getDefault().register(focus);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(focus);
        // controller stays null when openGuide never got to assign it.
        if (controller != null) controller.pause().stop().destroy();
        session.stop();
    }

    /**
     * Searches depth first through each fragment's child manager, returning the first
     * EpgGridFragment found, or null.
     */
    static EpgGridFragment findGrid(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof EpgGridFragment) return (EpgGridFragment) f;
            EpgGridFragment inner = findGrid(f.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }

    private EpgGridFragment openGuide() {
        Intent intent = new Intent(Session.app(), ChannelsMenuActivity.class).putExtra("channels_menu_state", 5);
        controller = Robolectric.buildActivity(ChannelsMenuActivity.class, intent).setup();
        FragmentActivity activity = controller.get();
        // channelCount is -1 without an adapter, so the wait cannot end until both columns have
        // adapters with the same row count.
        Session.waitFor(() -> {
            EpgGridFragment grid = findGrid(activity.getSupportFragmentManager());
            return grid != null && grid.getView() != null && rows(grid).getAdapter() != null
                    && rows(grid).getAdapter().getItemCount() == channelCount(grid);
        }, 10_000);
        return findGrid(activity.getSupportFragmentManager());
    }

    private static RecyclerView rows(EpgGridFragment grid) {
        return grid.requireView().findViewById(R.id.epgRecyclerView);
    }

    private static int channelCount(EpgGridFragment grid) {
        RecyclerView channels = grid.requireView().findViewById(R.id.channelsRecyclerView);
        return channels.getAdapter() == null ? -1 : channels.getAdapter().getItemCount();
    }

    /**
     * Walks the view tree and appends the text of every view with id titleTextView, in layout
     * order.
     */
    private static List<String> cellTitles(View v, List<String> out) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cellTitles(((ViewGroup) v).getChildAt(i), out);
        } else if (v.getId() == R.id.titleTextView) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    @Test
    public void guideShowsTheDbProgrammesOfEachChannelAtTheCurrentTime() {
        long opened = System.currentTimeMillis();
        EpgGridFragment grid = openGuide();
        long now = Session.now();

        List<ChannelGridModel> channels = ((ChannelsGridAdapter) ((RecyclerView) grid.requireView()
                .findViewById(R.id.channelsRecyclerView)).getAdapter()).getData();
        List<EpgModel> rows = ((EpgGridAdapter) rows(grid).getAdapter()).getData();
        assertEquals(channels.size(), rows.size());
        // Seven rows are expected from the backend data.
        assertEquals(7, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            EpgModel row = rows.get(i);
            // the rows follow the channel column
            assertEquals(channels.get(i).getChannel().getId(), row.getChanId());
            // the programme of the row at the current time is the one the epg table holds
            EPG expected = Session.at(row.getChanId(), now);
            EPG shown = null;
            // Generated entries are skipped and the last one covering now wins; a stop equal to
            // now does not count.
            for (EPG e : row.getEpgItem()) if (!e.isGenerated() && e.getStart() <= now && now < e.getStop()) shown = e;
            assertNotNull(row.getChanId(), shown);
            assertEquals(expected.getTitle(), shown.getTitle());
            assertEquals(expected.getStart(), shown.getStart());
        }
        // the locked channel (night) and the channel without access (cinema) are marked as such
        for (EpgModel row : rows) {
            assertEquals(row.getChanId().equals("night"), row.getGridVisibleIsLocked());
            // Only night is locked and only cinema has access 0; every other row has to show
            // neither.
            assertEquals(row.getChanId().equals("cinema"), row.getAccess() == 0);
        }

        // on screen: the hour line shows the time, and the first channel's current programme has a cell
        Session.waitFor(() -> cellTitles(rows(grid), new ArrayList<>()).contains(Session.at("one", now).getTitle()), 5_000);
        TextView hour = grid.requireView().findViewById(R.id.currentHourTextView);
        assertEquals(View.VISIBLE, hour.getVisibility());
        // the clock may turn a minute while the guide loads
        List<String> minutes = new ArrayList<>();
        long shownAt = System.currentTimeMillis();
        // Collects every minute from opening to now: for example, opened at 10:00:50 and shown at
        // 10:01:10 gives 10:00 and then 10:01.
        for (long t = opened; t < shownAt; t += 60_000) minutes.add(TimeUtil.INSTANCE.formatDateHHmm(t));
        minutes.add(TimeUtil.INSTANCE.formatDateHHmm(shownAt));
        assertTrue(hour.getText().toString(), minutes.contains(hour.getText().toString()));
        TextView date = grid.requireView().findViewById(R.id.currentEpgDateTextView);
        assertFalse(date.getText().toString().trim().isEmpty());
    }

    @Test
    public void centerOnTheCurrentProgrammePlaysItAndOnAFutureOneSetsAReminder() {
        long opened = Session.now();
        EpgGridFragment grid = openGuide();

        // the first row is focused on a programme that has started: OK plays it
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The play intent carries the channel id and the programme's start.
        Intent play = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(play);
        assertEquals(ChannelsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("one", play.getStringExtra("CHANNEL_ID_KEY"));
        // the focus is on the programme still running at the half hour of the opening (the clock may turn meanwhile)
        long played = play.getLongExtra("CHANNEL_EPG_START_KEY", -1);
        // Either reading of the opening time is accepted, since a half hour may pass between the
        // two.
        assertTrue(played == focusedWhenOpenedAt(opened).getStart() || played == focusedWhenOpenedAt(Session.now()).getStart());

        // right moves the focus on to the next programme that has not started: OK sets a reminder
        EPG next = null;
        // The first programme of "one" that starts after now, in the order Session.programmes
        // returns.
        for (EPG e : Session.programmes("one")) if (next == null && e.getStart() > Session.now()) next = e;
        long nextStart = next.getStart();
        // Presses right at most 12 times, idling the main looper for 200 ms before each press, and
        // stops once the focused start matches.
        for (int i = 0; i < 12 && focusedStart(grid) != nextStart; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals(nextStart, focusedStart(grid));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Waits up to 5 seconds for Session to see a reminder for "one" at that start.
        Session.waitFor(() -> Session.reminders("one").stream().anyMatch(r -> r.getStartTime() == nextStart), 5_000);
        // the grid's programme carries the reminder now
        Session.waitFor(() -> focusedEpg(grid).isHasReminder(), 2_000);
        // Setting a reminder starts no activity.
        assertTrue(shadowOf(controller.get()).getNextStartedActivity() == null);
    }

    /** The programme of "one" that the guide focuses when it opens at the given time: the first still running at its half hour. */
    private static EPG focusedWhenOpenedAt(long seconds) {
        // Rounds down to the half hour and keeps the seconds. For example, 38840 s (10:47:20) is
        // 647 minutes; 647 % 30 = 17, and 38840 - 1020 = 37820 (10:30:20).
        long halfHour = seconds - seconds / 60 % 30 * 60;
        // Takes the first programme whose stop is at or after the half hour, in Session.programmes
        // order.
        for (EPG e : Session.programmes("one")) if (e.getStop() >= halfHour) return e;
        throw new AssertionError("no programme on one after " + halfHour);
    }

    /** The programme the grid selected last, as it announces it on the event bus. */
    public static final class Focus {
        /**
         * volatile because the event may be posted off the test thread.
         */
        volatile EPG selected;

        @Subscribe
        public void onEpgSelected(EpgSelectedEvent event) {
            selected = event.getEpg();
        }
    }

    private EPG focusedEpg(EpgGridFragment grid) {
        return focus.selected;
    }

    private long focusedStart(EpgGridFragment grid) {
        // Gives -1 until the grid has announced a selection.
        return focus.selected == null ? -1 : focus.selected.getStart();
    }
}
