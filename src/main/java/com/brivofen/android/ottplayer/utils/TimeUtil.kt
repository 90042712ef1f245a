/*
 * Keeps a chosen time zone ID in the app's shared preferences and formats instants in that zone.
 * Every reader goes through getCurrentTimeZone, which falls back to EUROPE_SOFIA when nothing was
 * saved, so a saveTimeZone call changes the output of all later calls. TimeZone.getTimeZone
 * returns GMT for an ID it does not recognise, so a bad saved value yields GMT times rather than
 * an error.
 */
package com.brivofen.android.ottplayer.utils

import android.content.Context
import com.brivofen.android.ottplayer.R
import com.brivofen.android.ottplayer.helper.FormatterHelper
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getCurrentTimeZone already sees the new ID.
     */
    fun saveTimeZone(newTimeZone: String) {
        SharedPreferencesHelper
            .getAppPrefs()
            .edit()
            .putString(CURRENT_TIMEZONE, newTimeZone)
            .apply()
    }

    fun getCurrentTimeZone(): String {
        return SharedPreferencesHelper.getAppPrefs().getString(CURRENT_TIMEZONE, EUROPE_SOFIA) ?: EUROPE_SOFIA
    }

    /**
     * Returns the current instant in epoch milliseconds, read from a fresh Calendar; a passed
     * format is changed in place and keeps the stored zone and the new calendar.
     */
    @JvmOverloads
    fun getGmT2TimeZoneInMillis(dateFormat: DateFormat? = null): Long {
        val gmt2TimeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        return (dateFormat ?: DateFormat.getInstance()).apply {
            timeZone = gmt2TimeZone
            calendar = Calendar.getInstance(gmt2TimeZone)
        }.calendar.time.time
    }

    /**
     * Formats the present moment with DATEFORMAT in the stored zone, using the default locale.
     */
    fun GetGMT2DateTimeAsString(): String {
        val simpleDateFormat = SimpleDateFormat(DATEFORMAT)
        simpleDateFormat.timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        return simpleDateFormat.format(Date())
    }

    /**
     * Returns null for any DAY_OF_WEEK value outside the seven matched constants.
     */
    fun getDayOfWeek(context: Context, time: Long): String? {
        val timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        val calendar = Calendar.getInstance(timeZone, Locale.getDefault())
        calendar.timeInMillis = time
        val day = calendar[Calendar.DAY_OF_WEEK]
        return when (day) {
            Calendar.MONDAY -> context.getString(R.string.monday)
            Calendar.TUESDAY -> context.getString(R.string.tuesday)
            Calendar.WEDNESDAY -> context.getString(R.string.wednesday)
            Calendar.THURSDAY -> context.getString(R.string.thursday)
            Calendar.FRIDAY -> context.getString(R.string.friday)
            Calendar.SATURDAY -> context.getString(R.string.saturday)
            Calendar.SUNDAY -> context.getString(R.string.sunday)
            else -> null
        }
    }

    /**
     * The label is either the today string and the day-month text with the recorded string in
     * parentheses, or the yesterday string and the day-month text, each after a leading space, or
     * else the weekday name and the day-month text.
     */
    fun getDayDateMonth(context: Context, time: Long): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(getCurrentTimeZone()), Locale.getDefault())
        calendar.timeInMillis = time
        val today = Calendar.getInstance()
        val yesterday = Calendar.getInstance()
        // Subtracting a day also rolls the year back, so on 1 January the yesterday check matches
        // 31 December of the previous year.
        yesterday.add(Calendar.DATE, -1)

        // Year and day of year are compared, so only the same calendar date counts as today or
        // yesterday.
        val offset = if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            val recordString = context.getString(R.string.recorded)
            " " + context.getString(R.string.today) + ", " + FormatterHelper.getDayMonthFormat(time) + " " + "(" + recordString + ")"
        } else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
            " " + context.getString(R.string.yesterday) + ", " + FormatterHelper.getDayMonthFormat(time)
        } else {
            getDayOfWeek(context, time) + ", " + FormatterHelper.getDayMonthFormat(time)
        }
        return offset
    }

    fun formatDateHHmm(time: Long): String {
        val timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        val calendar = Calendar.getInstance(timeZone)
        // android.text.format.DateFormat reads this calendar's fields, so the hours come from the
        // stored zone; with UTC saved, 3,600,000 ms gives 01:00.
        calendar.timeInMillis = time

        return android.text.format.DateFormat.format(HH_MM, calendar).toString()
    }

    fun formatDateHHmmss(time: Long): String {
        val timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = time

        return android.text.format.DateFormat.format(HH_MM_SS, calendar).toString()
    }

    fun formatDateddMMyy(time: Long): String {
        val timeZone = TimeZone.getTimeZone(getCurrentTimeZone())
        val calendar = Calendar.getInstance(timeZone)
        calendar.timeInMillis = time

        // With UTC saved, time 0 gives 01.01.70.
        return android.text.format.DateFormat.format(DD_MM_YY, calendar).toString()
    }
}
