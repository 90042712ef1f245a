/*
 * Defines the reminder_schedule schema: an autoincrement reminder_id plus channel, reminder start,
 * programme start, end and title, all required. DBManager joins it to epg on channel and programme
 * start.
 */
package com.brivofen.android.ottplayer.databasemodule

const val REMINDER_SCHEDULE_TABLE_NAME = "reminder_schedule"
const val REMINDER_SCHEDULE_COLUMN_ID = "reminder_id"
const val REMINDER_SCHEDULE_START_TIME = "reminder_startTime"
/**
 * The programme's own start, kept when a snooze moves the reminder start time.
 */
const val REMINDER_SCHEDULE_EPG_START_TIME = "reminder_epgStartTime"
const val REMINDER_SCHEDULE_END_TIME = "reminder_endTime"
const val REMINDER_SCHEDULE_CHANNEL_ID = "reminder_channelId"
const val REMINDER_SCHEDULE_TITLE = "reminder_title"

class ReminderScheduleTable : BaseTable() {

    init {
        columnsMap[REMINDER_SCHEDULE_COLUMN_ID] = "INTEGER PRIMARY KEY AUTOINCREMENT"
        columnsMap[REMINDER_SCHEDULE_CHANNEL_ID] = "TEXT NOT NULL"
        columnsMap[REMINDER_SCHEDULE_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_EPG_START_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_END_TIME] = "INTEGER NOT NULL"
        columnsMap[REMINDER_SCHEDULE_TITLE] = "TEXT NOT NULL"
    }

    override val tableName: String
        get() = REMINDER_SCHEDULE_TABLE_NAME

    /**
     * Uniqueness is on reminder_startTime alone, so two reminders, even on different channels,
     * cannot share a start second; insertReminder replaces the earlier one.
     */
    override val additionalCreateStatement: String
        get() = "UNIQUE ($REMINDER_SCHEDULE_START_TIME)"
}
