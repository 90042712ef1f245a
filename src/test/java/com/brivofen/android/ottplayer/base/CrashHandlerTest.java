/*
 * App installs a throwing default handler before the application's own onCreate runs, so the
 * application's handler finds it as the one to hand crashes on to. The test logs in through
 * MenusStandIn, starts the launcher, then calls the current default handler directly with a crash.
 * It expects the crash to come back wrapped in HandedOn and an alarm to be scheduled whose intent
 * opens LauncherActivity. The proxy selector and the server are restored and stopped in finally.
 */
package com.brivofen.android.ottplayer.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.brivofen.android.ottplayer.channellistbulsat.MenusStandIn;
import com.brivofen.android.ottplayer.leanback.launcher.LauncherActivity;
import com.brivofen.android.ottplayer.login.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ProxySelector;

/** Job 17: after an uncaught exception the application's IPTVExceptionHandler restarts the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CrashHandlerTest.App.class)
public class CrashHandlerTest {

    /** The crash as the handler that was there before the app's receives it. */
    static final class HandedOn extends RuntimeException {
        /**
         * Wrapping keeps the original crash as the cause, so the test can check it arrives
         * unchanged.
         */
        HandedOn(Throwable cause) { super(cause); }
    }

    /**
     * The app with a previous handler that throws, as the runtime's own ends the process: the
     * handler's System.exit after it is not reached and the JVM lives on.
     */
    public static final class App extends com.brivofen.android.ottplayer.Application {
        @Override
        public void onCreate() {
            // Must be set before super.onCreate, so the application's handler finds this one as
            // the previous handler.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { throw new HandedOn(e); });
            super.onCreate();
        }
    }

    @Test
    public void crashSchedulesTheRestartOfTheLauncher() {
        MenusStandIn standIn = new MenusStandIn().loginAndLoadChannels("demo", "demo123");
        // onlyThisMachine returns the previous ProxySelector, which finally sets back.
        ProxySelector selector = StandIn.onlyThisMachine();
        try {
            Robolectric.buildActivity(LauncherActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            try {
                // Calling the handler directly on the test thread, rather than throwing, keeps the
                // test thread alive to check the results.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
                fail("the crash was not handed on");
            } catch (HandedOn e) {
                assertSame(crash, e.getCause());
            }
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            // Reads the intent saved in the PendingIntent of the next scheduled alarm; if no alarm
            // was scheduled, this throws and the test fails.
            Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            ProxySelector.setDefault(selector);
            standIn.stop();
        }
    }
}
