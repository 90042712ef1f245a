package com.brivofen.android.ottplayer.databasemodule

private const val SECONDS_IN_A_MINUTE = 60
/**
 * Three hours expressed in seconds: 60 * 60 * 3 = 10800.
 */
private const val MINIMAL_FUTURE_COVERIAGE_SECONDS = SECONDS_IN_A_MINUTE * 60 * 3  // 3 hours of future coverage

/**
 * The config table keeps a single row, addressed by this id.
 */
const val CONFIG_COLUMN_ID_VALUE = 1
