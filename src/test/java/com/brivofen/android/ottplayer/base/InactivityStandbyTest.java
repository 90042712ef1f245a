/*
 * Robolectric's paused main looper lets virtual time jump three hours. idleThreeHours checks that
 * no dialog shows one second before the limit and one shows at it, which pins the threshold
 * exactly. One test lets the countdown run out and expects a started intent with the shutdown
 * action and a remaining time of "0". The other presses a key partway and expects the dialog
 * closed, the shown time frozen and no activity started.
 */
package com.brivofen.android.ottplayer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.SessionLimitExceededActivity;
import com.brivofen.android.ottplayer.login.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/** Job 16: three hours without a key bring the standby warning, whose countdown ends in the shutdown request. */
@RunWith(RobolectricTestRunner.class)
public class InactivityStandbyTest {

    private static Dialog idleThreeHours(BaseActivity a) {
        // 3 h minus 1 s is 10799 s of virtual time; every task due by then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3).minusSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
        // The last second crosses the three-hour mark, so the warning must show now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void countdownEndsInShutdownRequest() {
        BaseActivity a = Robolectric.buildActivity(SessionLimitExceededActivity.class).setup().get();
        Dialog dialog = idleThreeHours(a);

        AtomicReference<Intent> shutdown = new AtomicReference<>();
        // Waits up to 75 s for the countdown to end in a started activity.
        StandIn.waitFor(() -> {
            shutdown.set(shadowOf(a).getNextStartedActivity());
            return shutdown.get() != null;
        }, 75_000);
        assertEquals(BaseActivityKt.INTENT_SHUTDOWN, shutdown.get().getAction());
        assertEquals("0", ((TextView) dialog.findViewById(R.id.tv_inactivity_dialog_time_remaining)).getText().toString());
    }

    @Test
    public void keyDuringCountdownCancelsIt() throws Exception {
        BaseActivity a = Robolectric.buildActivity(SessionLimitExceededActivity.class).setup().get();
        Dialog dialog = idleThreeHours(a);
        // 2.5 s of real time pass before the key, so the countdown is under way when the key
        // cancels it.
        Thread.sleep(2_500);
        shadowOf(Looper.getMainLooper()).idle();

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        String shown = ((TextView) dialog.findViewById(R.id.tv_inactivity_dialog_time_remaining)).getText().toString();

        Thread.sleep(2_500);
        shadowOf(Looper.getMainLooper()).idle();
        // After another 2.5 s the remaining time must not have changed, showing that the countdown
        // stopped.
        assertEquals(shown, ((TextView) dialog.findViewById(R.id.tv_inactivity_dialog_time_remaining)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
