/*
 * Handles uncaught exceptions by scheduling a relaunch of a chosen activity, then passing the
 * crash on to the handler that was the default when this one was built. A single instance is
 * created lazily. setHandlerProperties must supply both an activity and its class before a crash
 * for the restart path to run; otherwise the crash only goes to the earlier default.
 */
package com.brivofen.android.ottplayer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brivofen.android.ottplayer.utils.TimeUtil;

public class IPTVExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Milliseconds added to the alarm time, so the relaunch fires just after the process exits.
     */
    private static final int DELAY = 1000;

    private Activity activity;
    private Class<?> cls;
    /**
     * Captured once in the constructor, so it is whichever handler was the default at that moment.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context appContext;

    private static IPTVExceptionHandler iptvExceptionHandler;

    private IPTVExceptionHandler(Context context) {
        appContext = context;
        defaultHandler =  Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static IPTVExceptionHandler initIptvExceptionHandler(Context context) {
        if (iptvExceptionHandler == null) {
            iptvExceptionHandler = new IPTVExceptionHandler(context);
        }
        return iptvExceptionHandler;
    }

    public void setHandlerProperties(Activity activity, Class<?> cls) {
        this.activity = activity;
        this.cls = cls;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (activity != null && cls != null) {
            // Schedule a restart of the given activity shortly after the crash
            Intent intent = new Intent(activity, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntentc = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires DELAY ms after the time TimeUtil reports.
            mgr.set(AlarmManager.RTC, TimeUtil.INSTANCE.getGmT2TimeZoneInMillis() + DELAY, pendingIntentc);
            defaultHandler.uncaughtException(thread, ex);
            activity.finish();
            System.exit(0);
        } else {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
