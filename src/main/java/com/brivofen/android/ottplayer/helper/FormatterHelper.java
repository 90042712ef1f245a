/*
 * Formats dates, times and durations for display with shared SimpleDateFormat instances. Each
 * method first sets its formatter's zone, usually to the zone TimeUtil reports as current and to
 * UTC for durations, then formats. The zone is set again on every call because some formatters
 * serve several methods and would otherwise keep the last zone. Methods taking a long pass it to
 * format(Object), which reads a Number as milliseconds since the epoch, whatever the parameter is
 * named.
 */
package com.brivofen.android.ottplayer.helper;

import android.content.Context;

import com.brivofen.android.ottplayer.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FormatterHelper {
    /**
     * Built with the default locale, so month and day names from the MMMM, MMM and EEEE patterns
     * follow the device language.
     */
    public static final SimpleDateFormat DEFAULT_FORMAT_DATE = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat DEFALT_FORMAT_DATE_SHORT = new SimpleDateFormat("dd.MM.yy");
    public static final SimpleDateFormat SHORT_FORMAT_DATE = new SimpleDateFormat("dd MMMM");
    public static final SimpleDateFormat SHORT_MONTH_FORMAT_DATE = new SimpleDateFormat("dd MMM");
    public static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("dd.MM");
    public static final SimpleDateFormat DEFAULT_FORMAT_TIME = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat SHORT_FORMAT_TIME = new SimpleDateFormat("mm:ss");
    public static final SimpleDateFormat MINUTES_FORMAT_TIME = new SimpleDateFormat("m");
    public static final SimpleDateFormat ELAPSED_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    public static final SimpleDateFormat FORMAT_DAY_OF_WEEK = new SimpleDateFormat("EEEE, dd.MM.yyyy");
    public static final String EUROPE_SOFIA = "Europe/Sofia";
    public static final String LEADING_ZEROS_3_DIGIT_FORMAT = "%03d";

    /**
     * Pads to at least three digits without cutting digits off: 7 gives 007, 42 gives 042, and
     * 1234 stays 1234.
     */
    public static String formatNumberWithLeadingZeros(int num) {
        return String.format(LEADING_ZEROS_3_DIGIT_FORMAT, num);
    }

    public static String formatTime(Date date) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(date);
    }

    public static String formatDate(Date date) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE.format(date);
    }

    public static String formatDateShort(long seconds) {
        DEFALT_FORMAT_DATE_SHORT.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFALT_FORMAT_DATE_SHORT.format(seconds);
    }

    public static String formatDateToMinutes(long seconds) {
        // UTC keeps a zone offset out of the value. The m pattern shows only the minute within the
        // hour, so 90000 ms gives 1, but 3900000 ms (65 minutes) gives 5.
        MINUTES_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
        return MINUTES_FORMAT_TIME.format(seconds);
    }

    public static String getDayMonthFormat(long seconds) {
        SHORT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return SHORT_FORMAT_DATE.format(seconds);
    }

    public static String getDayMonthFormatShort(long seconds) {
        SHORT_MONTH_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return SHORT_MONTH_FORMAT_DATE.format(seconds);
    }

    public static String getMonthFormat(long timeInSeconds) {
        MONTH_FORMAT.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return MONTH_FORMAT.format(timeInSeconds);
    }

    public static String formatTime(long seconds) {
        // Same formatter, zone and HH:mm pattern as formatTime(Date), so a Date and its getTime()
        // value give the same text.
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(seconds);
    }

    public static String formatDateDayOfWeek(long seconds) {
        FORMAT_DAY_OF_WEEK.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return FORMAT_DAY_OF_WEEK.format(seconds);
    }

    public static String formatDateDayOfWeek(long millis, Context context) {
        // Joins the day name from TimeUtil, a comma and a space, and the dd.MM.yy date from
        // formatDateShort, which reads the value as milliseconds.
        return TimeUtil.INSTANCE.getDayOfWeek(context,millis)+", " + formatDateShort(millis);
    }

    /**
     * Identical in effect to formatTime(long): same formatter, zone and pattern.
     */
    public static String formatShortTime(long seconds) {
        DEFAULT_FORMAT_TIME.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_TIME.format(seconds);
    }

    /**
     * Formats the value in UTC, so no zone offset is added to the duration.
     */
    public static String formatElapsedTime(long seconds) {

        // HH is the hour of day, so 3723000 ms gives 01:02:03, while 25 hours (90000000 ms) wraps
        // to 01:00:00.
        ELAPSED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ELAPSED_TIME_FORMAT.format(seconds);
    }

    public static String formatDate(long seconds) {
        DEFAULT_FORMAT_DATE.setTimeZone(TimeZone.getTimeZone(TimeUtil.INSTANCE.getCurrentTimeZone()));
        return DEFAULT_FORMAT_DATE.format(seconds);
    }
}
