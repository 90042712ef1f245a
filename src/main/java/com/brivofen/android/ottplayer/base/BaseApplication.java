/*
 * Application subclass that sets up process-wide services at startup: it publishes the application
 * context through a static getter, sets a hashed Crashlytics user id, installs a global
 * uncaught-exception handler and starts analytics. It may also register activity callbacks that
 * count started activities and end the process when the last one stops for good. The context is
 * stored first because the user-id lookup and the exception handler both read it.
 * mTerminateAppEnabled is read only once, inside onCreate.
 */
package com.brivofen.android.ottplayer.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import at.favre.lib.bytes.Bytes;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.brivofen.android.ottplayer.IPTVExceptionHandler;
import com.brivofen.android.ottplayer.analytics.AnalyticsManager;
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper;
import com.brivofen.android.ottplayer.reminder.ReminderHelper;
import com.brivofen.android.ottplayer.utils.SecuredSharedPrefsHelper;

import java.security.MessageDigest;

public class BaseApplication extends Application {
    private static boolean isErrorReportEnabled;
    private static final String IS_ERROR_REPORT_ENABLED = "isErrorReportEnabled";
    /**
     * Null until onCreate runs, so static callers must not use it before the application is
     * created.
     */
    private static Context appContext;
    private IPTVExceptionHandler iptvExceptionHandler;

    /**
     * Defaults to true, so termination is on unless it is disabled before onCreate reads it.
     */
    private boolean mTerminateAppEnabled = true;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before the next two calls, which read appContext.
        appContext = getApplicationContext();

        setCrashlyticsUserIdentifier();

        initIHExceptionHandler();

        AnalyticsManager.INSTANCE.init(appContext);

        if (mTerminateAppEnabled) {
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                // Started minus stopped activities, so zero means no activity of the app is
                // visible.
                private int open_activities_count = 0;

                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityStarted(Activity activity) {
                    open_activities_count = open_activities_count + 1;
                }

                public void onActivityStopped(Activity activity) {
                    open_activities_count = open_activities_count - 1;
                    // Config changes such as rotation are excluded: the activity stops with the
                    // count at 0, but isChangingConfigurations is true, and the restart brings the
                    // count back to 1, so the process keeps running.
                    if (open_activities_count == 0 && !activity.isChangingConfigurations()) {
                        {
                            // The reminder task is released before the exit is scheduled.
                            ReminderHelper.INSTANCE.releaseReminderTask();
                            Handler handler = new Handler();
                            // The Handler is bound to the looper of the thread running the
                            // callback, and posting at the front makes the exit run before any
                            // other pending message on it.
                            handler.postAtFrontOfQueue(() -> System.exit(0));
                        }

                    }
                }
            });
        }
    }

    private void initIHExceptionHandler() {
        iptvExceptionHandler = IPTVExceptionHandler.initIptvExceptionHandler(appContext);
        Thread.setDefaultUncaughtExceptionHandler(iptvExceptionHandler);
    }

    public static boolean isErrorReportEnabled() {
        return isErrorReportEnabled;
    }

    public IPTVExceptionHandler getIptvExceptionHandler() {
        return iptvExceptionHandler;
    }

    /**
     * Uses the given username, or the securely stored login username if the argument is null or
     * empty, and sets nothing when neither exists. The id sent is the SHA-1 digest of the name's
     * bytes, hex-encoded to 40 characters. Any exception is swallowed, which leaves the previous
     * Crashlytics user id in place.
     */
    public static void setCrashlyticsUserIdentifier(String username) {
        String userId = username;
        if (userId == null || userId.isEmpty()) {
            SharedPreferences prefs = SharedPreferencesHelper.getAppPrefs();
            userId = SecuredSharedPrefsHelper.INSTANCE.getSecureString("loginUsername", null, appContext, prefs);
        }
        if (userId == null) {
            return;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(userId.getBytes());
            String uniqueId = Bytes.wrap(digest.digest()).encodeHex();
            FirebaseCrashlytics.getInstance().setUserId(uniqueId);
        } catch (Exception ignored) {
        }
    }

    /**
     * The startup overload always takes the stored-username path.
     */
    private static void setCrashlyticsUserIdentifier() {
        setCrashlyticsUserIdentifier(null);
    }

    /**
     * Calling this after onCreate neither registers nor removes the lifecycle callbacks.
     */
    public void setTerminateAppEnabled(boolean enabled) {
        mTerminateAppEnabled = enabled;
    }

    public boolean getTerminateAppEnabled() {
        return mTerminateAppEnabled;
    }
}
