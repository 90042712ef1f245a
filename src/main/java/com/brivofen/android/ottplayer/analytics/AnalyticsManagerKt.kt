/*
 * Top-level string constants: those ending in KEY are parameter names, and the rest are event
 * names. Firebase Analytics only accepts names of letters, digits and underscores, up to 40
 * characters, so new values must stay within that form.
 */
package com.brivofen.android.ottplayer.analytics

const val CHANNEL_POSITION_KEY: String = "channel_position"
const val DUPLICATED_CHANNEL_POSITION: String = "duplicated_channel_position"
const val STATUS_CODE_KEY: String = "status_code"
const val ERROR_MESSAGE_KEY: String = "error_message"
const val ERROR_STACKTRACE_KEY: String = "error_stacktrace"
const val UPDATE_TIME_KEY: String = "update_time_key"
const val MIDNIGHT_TODAY_TIMESTAMP_KEY: String = "midnight_today_timestamp"
const val MIDNIGHT_TOMORROW_TIMESTAMP_KEY: String = "midnight_tomorrow_timestamp"
const val CURRENT_TIME_KEY: String = "current_time"
const val LAST_UPDATE_TIME_KEY: String = "last_update_time"
const val CURRENT_BOX_TIMESTAMP_KEY: String = "current_box_timestamp"
/**
 * Event names that report the outcome of loading a day of EPG data. Within each pair, success and
 * failure differ only by suffix.
 */
const val UPDATE_EPGS_REQUEST_SUCCESS_MESSAGE: String = "update_db_load_day_epg_success"
const val UPDATE_EPGS_REQUEST_FAIL_MESSAGE: String = "update_db_load_day_epg_fail"
const val UPDATE_RECOMMENDED_REQUEST_SUCCESS_MESSAGE: String = "update_db_load_day_epg_success"
const val UPDATE_RECOMMENDED_REQUEST_FAIL_MESSAGE: String = "update_db_load_day_epg_fail"
const val COUNT_KEY: String = "count"
const val FIRST_EXPIRE_TIME_KEY: String = "first_expire_time"
/**
 * Event names for clearing EPG data, either the whole table or only part of it.
 */
const val DROP_EPGS_TABLE_MESSAGE: String = "drop_epgs_table"
const val DELETE_EXPIRED_EPGS_MESSAGE: String = "delete_expired_epgs"
const val DELETE_TODAY_AND_FUTURE_EPGS_MESSAGE: String = "delete_today_and_future_epgs"

/**
 * Event names for scheduling partial updates and for reporting expired data.
 */
const val SCHEDULE_PARTIAL_UPDATE_ALARM: String = "launch_partial_update_alarm"
const val EXPIRED_RECOMMENDED_MESSAGE: String = "update_manager_expired_recommended"
const val EXPIRED_EPGS_MESSAGE: String = "update_manager_expired_epgs"
const val SCHEDULE_PARTIAL_UPDATE: String = "schedule_partial_update"

const val OFFSET_KEY: String = "offset"
const val UPDATE_EPGS_SERVICE: String = "update_epgs_service"
