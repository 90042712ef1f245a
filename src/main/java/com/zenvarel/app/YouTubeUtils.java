/*
 * Ends the cached background processes of the two fixed TV app packages through ActivityManager,
 * one public method per package. killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES
 * permission and leaves foreground processes alone, so an app on screen keeps running.
 */
package com.zenvarel.app;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Ends the YouTube apps' background processes, so they start afresh from the launcher.
 */
public class YouTubeUtils {
    public static final String YOUTUBE_PACKAGE = "com.google.android.youtube.tv";
    public static final String YOUTUBE_KIDS_PACKAGE = "com.google.android.youtube.tvkids";

    public static void killYouTube(Context context) {
        kill(context, YOUTUBE_PACKAGE);
    }

    public static void killYouTubeKids(Context context) {
        kill(context, YOUTUBE_KIDS_PACKAGE);
    }

    private static void kill(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager available, the call does nothing.
        if (activityManager != null) {
            activityManager.killBackgroundProcesses(packageName);
        }
    }
}
