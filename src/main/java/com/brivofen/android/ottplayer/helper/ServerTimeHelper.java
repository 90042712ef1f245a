/*
 * Keeps the gap in seconds between the device clock, read through TimeUtil, and a server
 * timestamp, and uses it to report server-aligned time. The offset lives in a static field and is
 * also written to the app preferences. After a restart the stored value is used until the server
 * time arrives again, and with nothing stored the offset is 0.
 */
package com.brivofen.android.ottplayer.helper;

import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.text.DateFormat;

public class ServerTimeHelper {

    private static final String SERVER_TIME_OFFSET_KEY = "server_time_offset_key";
    private static long serverTimeOffset;
    private static boolean serverTimeReceived = false;

    /**
     *
     * Sets server time offset.
     *
     * @param unixTimeStamp server time in UNIX_TIME
     *
     */
    public static void onServerTimeReceived(long unixTimeStamp) {
        onServerTimeReceived(unixTimeStamp, null);
    }

    public static void onServerTimeReceived(long unixTimeStamp, DateFormat format) {
        serverTimeReceived = true;
        // Device seconds minus server seconds, so a device clock that runs ahead gives a positive
        // offset. For example, device 1000100 s and server 1000000 s give 100, and
        // getCurrentTimeInSecconds later subtracts that 100 to land on server time.
        serverTimeOffset = (TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(format)) / 1000 - unixTimeStamp;
        SharedPreferencesHelper.getAppPrefs()
                .edit().putLong(SERVER_TIME_OFFSET_KEY, serverTimeOffset).apply();
    }

    public static long getCurrentTime() {
        return getCurrentTime(null);
    }

    public static long getCurrentTime(DateFormat format) {
            // The offset is in seconds, so it is scaled to milliseconds here.
            return TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(format) - getServerTimeOffset() * 1000;
    }

    public static long getCurrentTimeInSecconds() {
        return getCurrentTimeInSecconds(null);
    }

    public static long getCurrentTimeInSecconds(DateFormat format) {
        // Milliseconds divided by 1000, then less the offset seconds.
        return TimeUtil.INSTANCE.getGmT2TimeZoneInMillis(format) / 1000 - getServerTimeOffset();
    }

    @Deprecated
    public static long getCurrentSofiaTime() {
        return getCurrentTime();
    }

    private static long getServerTimeOffset() {
        // The in-memory value takes over once a server time has come in during this process run.
        if (serverTimeReceived) {
            return serverTimeOffset;
        } else {
            return SharedPreferencesHelper.getAppPrefs().getLong(SERVER_TIME_OFFSET_KEY, 0);
        }
    }
}
