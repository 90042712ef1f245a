package com.brivofen.android.ottplayer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.brivofen.android.ottplayer.IPTVExceptionHandler;
import com.brivofen.android.ottplayer.LoginActivity;
import com.brivofen.android.ottplayer.SessionLimitExceededActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

/** Job 17: the application installs IPTVExceptionHandler, and an uncaught exception schedules the restart. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Turns the handler's final System.exit into an exception, so the test JVM survives it. */
    @SuppressWarnings("removal")
    private static final class NoExit extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionReachesHandlerWhichSchedulesRestart() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        IPTVExceptionHandler handler = app.getIptvExceptionHandler();
        assertNotNull(handler);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        SessionLimitExceededActivity screen = Robolectric.buildActivity(SessionLimitExceededActivity.class).setup().get();
        handler.setHandlerProperties(screen, LoginActivity.class);

        Thread failing = new Thread(() -> { throw new IllegalStateException("boom"); });
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            failing.start();
            failing.join(5_000);
        } finally {
            System.setSecurityManager(before);
            handler.setHandlerProperties(null, null);
        }

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
