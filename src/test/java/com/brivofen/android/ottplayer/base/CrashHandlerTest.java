package com.brivofen.android.ottplayer.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.brivofen.android.ottplayer.IPTVExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: the application installs its IPTVExceptionHandler as the handler of uncaught exceptions. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void applicationInstallsExceptionHandler() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        IPTVExceptionHandler handler = app.getIptvExceptionHandler();
        assertNotNull(handler);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
