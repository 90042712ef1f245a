package com.brivofen.android.ottplayer.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.channellistbulsat.BulsatChannelListActivity;
import com.brivofen.android.ottplayer.databasemodule.DBManager;
import com.brivofen.android.ottplayer.databasemodule.IDBManager;
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel;
import com.brivofen.android.ottplayer.dialogfragments.ReminderConflictDialogFragment;
import com.brivofen.android.ottplayer.dialogfragments.ReminderDialogFragment;
import com.brivofen.android.ottplayer.epggrid.Session;
import com.brivofen.android.ottplayer.leanback.launcher.channels_playback.ChannelsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Job 11: a reminder set on a programme that has not started pops up its dialog over the screen
 * the user is on (the channel list, a BaseActivity) when the clock reaches five minutes before the
 * start; and the rules around it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ReminderTest {
    private Session session;
    private ActivityController<BulsatChannelListActivity> controller;
    private FragmentActivity screen;

    @Before
    public void setUp() {
        session = new Session("demo", "demo123");
        Session.clearReminders();
        controller = Robolectric.buildActivity(BulsatChannelListActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ReminderHelper.INSTANCE.releaseReminderTask();
        session.stop();
    }

    /** The first programme of the channel that starts at least the given seconds from now. */
    private static EPG startingAfter(String channelId, long seconds) {
        long from = Session.now() + seconds;
        for (EPG e : Session.programmes(channelId)) if (e.getStart() >= from) return e;
        throw new AssertionError("no programme after " + from);
    }

    private ReminderDialogFragment reminderDialog() {
        return (ReminderDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_REMINDER_DIALOG");
    }

    private ReminderConflictDialogFragment conflictDialog() {
        return (ReminderConflictDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CONFLICT_REMINDER_DIALOG");
    }

    private static String message(ReminderDialogFragment d) {
        return ((TextView) d.requireView().findViewById(R.id.reminder_dialog_tv_message)).getText().toString();
    }

    /** Lets the main looper's clock run on, with a key now and then as a user would press. */
    private void pass(long seconds) {
        for (long s = 0; s < seconds; s += 60) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(60, seconds - s)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the reminder as the channel list does, and waits until reminder_schedule has it. */
    private void setReminder(EPG epg) {
        AtomicInteger added = new AtomicInteger();
        ReminderHelper.INSTANCE.handleReminderClick(epg, screen, () -> { added.incrementAndGet(); return kotlin.Unit.INSTANCE; }, null);
        Session.waitFor(() -> added.get() == 1, 5_000);
        Session.waitFor(() -> stored(epg) != null, 5_000);
    }

    private static ReminderModel stored(EPG epg) {
        for (ReminderModel r : Session.reminders(epg.getChan_id())) if (r.getEpgStartTime() == epg.getStart()) return r;
        return null;
    }

    @Test
    public void reminderOnAFutureProgrammeFiresItsDialogWhenTheClockReachesIt() {
        EPG future = startingAfter("news24", 30 * 60);
        // the clock stands six minutes before the programme: the reminder is due in one minute
        Session.setClock(future.getStart() - 360);
        setReminder(future);
        assertEquals(future.getTitle(), stored(future).getTitle());
        assertEquals((long) future.getStop(), stored(future).getEndTime());
        pass(30);
        assertNull(reminderDialog());

        Session.setClock(future.getStart() - 300);
        pass(31);
        Session.waitFor(() -> reminderDialog() != null, 5_000);
        assertEquals(screen.getString(R.string.message_reminder, future.getTitle(), "5"), message(reminderDialog()));

        // "watch" plays the programme's channel and drops the reminder
        reminderDialog().requireView().findViewById(R.id.reminder_dialog_btn_go_to).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelsActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("news24", play.getStringExtra("CHANNEL_ID_KEY"));
        Session.waitFor(() -> stored(future) == null, 5_000);
    }

    @Test
    public void twoRemindersMinutesApartEachFireOnce() {
        long t = (Session.now() / 60 + 60) * 60;
        IDBManager db = DBManager.Companion.getInstance(screen);
        db.insertReminder(new ReminderModel(0, "one", t, t, t + 3600, "A"));
        db.insertReminder(new ReminderModel(0, "news24", t + 180, t + 180, t + 3600, "B"));
        Session.waitFor(() -> Session.reminders("news24").size() == 1 && Session.reminders("one").size() == 1, 5_000);
        List<String> fired = new ArrayList<>();
        ReminderHelper.INSTANCE.reggisterAlarmHandler((reminder, minutes) -> fired.add(reminder.getTitle()));
        try {
            Session.setClock(t - 300);
            ReminderHelper.INSTANCE.triggerReminderChecks(db);
            Session.waitFor(() -> fired.size() == 1, 5_000);
            // B is due at t - 120, while A still counts as upcoming: A must not fire again
            Session.setClock(t - 120);
            pass(180);
            assertEquals(Arrays.asList("A"), fired);
            // once A has started, B fires
            Session.setClock(t + 60);
            pass(180);
            Session.waitFor(() -> fired.size() > 1, 5_000);
            assertEquals(Arrays.asList("A", "B"), fired);
        } finally {
            ReminderHelper.INSTANCE.unRegisterLastAlarmHandler();
        }
    }

    @Test
    public void aSecondReminderAtTheSameTimeAsksToReplaceTheFirst() {
        // programmes of all channels begin together at the start of each day
        EPG a = null, b = null;
        List<EPG> other = Session.programmes("news24");
        for (EPG x : Session.programmes("one")) {
            if (x.getStart() <= Session.now()) continue;
            for (EPG y : other) if (y.getStart().longValue() == x.getStart().longValue()) { a = x; b = y; }
            if (a != null) break;
        }
        assertNotNull("two channels have a programme at the same time", a);
        setReminder(a);

        AtomicInteger added = new AtomicInteger();
        ReminderHelper.INSTANCE.handleReminderClick(b, screen, () -> { added.incrementAndGet(); return kotlin.Unit.INSTANCE; }, null);
        Session.waitFor(() -> conflictDialog() != null, 5_000);
        String text = ((TextView) conflictDialog().requireView().findViewById(R.id.reminder_conflict_dialog_tv_message)).getText().toString();
        assertEquals(screen.getString(R.string.message_conflicting_reminder, a.getTitle()), text);
        assertNull(stored(b));
        assertEquals(0, added.get());

        // yes: the new reminder takes the place of the old one
        conflictDialog().requireView().findViewById(R.id.reminder_conflict_dialog_btn_yes).performClick();
        EPG fb = b;
        Session.waitFor(() -> stored(fb) != null, 5_000);
        assertEquals(1, added.get());
        assertNull(stored(a));
    }

    @Test
    public void snoozeBringsTheDialogBackAtTheStart() {
        EPG future = startingAfter("sport1", 30 * 60);
        Session.setClock(future.getStart() - 301);
        setReminder(future);
        pass(2);
        Session.waitFor(() -> reminderDialog() != null, 5_000);

        reminderDialog().requireView().findViewById(R.id.reminder_dialog_btn_snooze).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reminderDialog());
        assertNotNull(stored(future));

        // five minutes on, at the start, it comes back and says the programme starts now
        Session.setClock(future.getStart());
        pass(301);
        Session.waitFor(() -> reminderDialog() != null, 5_000);
        assertEquals(screen.getString(R.string.message_reminder_now, future.getTitle()), message(reminderDialog()));

        // snoozed once started, it moves on and stays the programme's reminder
        reminderDialog().requireView().findViewById(R.id.reminder_dialog_btn_snooze).performClick();
        Session.waitFor(() -> Session.reminders("sport1").get(0).getStartTime() > future.getStart(), 5_000);
        assertNotNull(stored(future));
    }

    @Test
    public void snoozingAProgrammeThatWillHaveEndedDropsItsReminder() {
        EPG future = startingAfter("kids", 30 * 60);
        Session.setClock(future.getStart() - 301);
        setReminder(future);
        pass(2);
        Session.waitFor(() -> reminderDialog() != null, 5_000);

        // the dialog was left open until the programme had nearly ended
        Session.setClock(future.getStop() - 120);
        reminderDialog().requireView().findViewById(R.id.reminder_dialog_btn_snooze).performClick();
        Session.waitFor(() -> stored(future) == null, 5_000);
    }

    @Test
    public void clearingAReminderRemovesIt() {
        EPG future = startingAfter("one", 30 * 60);
        // due in one minute
        Session.setClock(future.getStart() - 360);
        setReminder(future);

        future.setHasReminder(true);
        AtomicInteger removed = new AtomicInteger();
        ReminderHelper.INSTANCE.handleReminderClick(future, screen, null, () -> { removed.incrementAndGet(); return kotlin.Unit.INSTANCE; });
        assertEquals(1, removed.get());
        Session.waitFor(() -> stored(future) == null, 5_000);

        // nothing fires any more at its time
        pass(61);
        Session.setClock(future.getStart() - 300);
        pass(61);
        assertNull(reminderDialog());
    }
}
