/*
 * Reads and writes programme guide rows, channels, the config row and reminders in the database
 * opened by DBHelper. Nearly every public call builds SQL, runs it in an AsyncTask's
 * doInBackground and hands the result to a callback from onPostExecute. The list form of
 * getSortedEpgsAcs, filterChannelsWithoutFutureEpgs and updateConfig instead run on the caller's
 * thread. Programme reads go through getEpgsSelect, which joins reminder_schedule so that
 * getEpgFromCursor can flag rows that have a reminder. updateEPGs chains getEpgTimeRanges,
 * removeEpgTimeRanges and insertBulkEpgs inside one transaction.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import com.brivofen.android.ottplayer.databasemodule.model.ChannelDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ConfigDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgDbModel
import com.brivofen.android.ottplayer.databasemodule.model.EpgFavoriteInfoDbModel
import com.brivofen.android.ottplayer.databasemodule.model.ReminderModel
import com.brivofen.android.ottplayer.databasemodule.singleton.SingletonHolder

private const val SECONDS_IN_A_MINUTE = 60
private const val MINIMAL_FUTURE_COVERIAGE_SECONDS = SECONDS_IN_A_MINUTE * 60 * 3  // 3 hours of future coverage

const val CONFIG_COLUMN_ID_VALUE = 1

/**
 * Only the companion's SingletonHolder can construct it, and callers see the instance as
 * IDBManager.
 */
class DBManager private constructor(context: Context) : IDBManager {

    /**
     * The application context is handed on, so the helper holds that context rather than whatever
     * context the caller passed in.
     */
    private val dbHelper = DBHelper.getInstance(context.applicationContext)

    /* Reminders */
    override fun insertReminder(model: ReminderModel) {
        // Fire and forget: no callback reports when the row is written or whether the insert
        // failed.
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                insertReminderInternal(model)
                return null
            }
        }.execute()
    }

    private fun insertReminderInternal(reminderModel: ReminderModel) {
        val dbInstance = dbHelper.writableDatabase

        val cValues = ContentValues()
        cValues.put("reminder_channelId", reminderModel.channelId)
        cValues.put("reminder_startTime", reminderModel.startTime)
        cValues.put("reminder_epgStartTime", reminderModel.epgStartTime)
        cValues.put("reminder_endTime", reminderModel.endTime)
        cValues.put("reminder_title", reminderModel.title)

        // reminder_schedule is UNIQUE on reminder_startTime, so a reminder whose start second
        // matches an existing one replaces that row instead of failing. The replacing row gets a
        // new reminder_id because none is supplied.
        dbInstance.insertWithOnConflict("reminder_schedule", null, cValues, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getReminderAt(startTimeSeconds: Long, onLoadFinished: (ReminderModel?) -> Unit) {
        // Floors to the whole minute and searches one minute either side. For example,
        // startTimeSeconds 1000 gives 960, so reminders starting from 900 to 1020 inclusive match,
        // and the earliest one wins through ORDER BY and LIMIT 1.
        val roundedStartTimeSeconds = (startTimeSeconds / 60) * 60
        val rangeOffset = 60
        val query = "SELECT * " +
                "FROM reminder_schedule " +
                "WHERE (reminder_startTime >= ${roundedStartTimeSeconds - rangeOffset} " +
                "AND reminder_startTime <= ${roundedStartTimeSeconds + rangeOffset}) " +
                "ORDER BY reminder_startTime ASC " +
                "LIMIT 1"
        object : AsyncTask<String, Void, ReminderModel?>() {
            override fun doInBackground(vararg params: String?): ReminderModel? {
                val sql = params[0]
                val cursor = dbHelper.readableDatabase.rawQuery(sql, null)
                // An empty result reaches onLoadFinished as null.
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    val reminderDBModel = parseReminderModel(cursor)
                    cursor.close()
                    return reminderDBModel
                }
                cursor.close()
                return null
            }

            override fun onPostExecute(result: ReminderModel?) {
                onLoadFinished(result)
            }
        }.execute(query)
    }

    override fun getClosestReminder(
        currentTimeSeconds: Long,
        onLoadFinished: (List<ReminderModel>) -> Unit
    ) {
        // Flooring to the minute keeps a reminder that started earlier in the current minute: at
        // 1000 the bound is 960, so a reminder at 970 is still returned. LIMIT 2 yields at most
        // the next two reminders, earliest first.
        val roundedStartTimeSeconds = (currentTimeSeconds / 60) * 60
        val query = "SELECT * " +
                "FROM reminder_schedule " +
                "WHERE (reminder_startTime >= $roundedStartTimeSeconds " +
                ") ORDER BY reminder_startTime ASC LIMIT 2"
        querryReminders(onLoadFinished, query)
    }

    /**
     * Shared by the reminder list queries: runs the given SQL off the main thread and delivers
     * every row, in query order, to onLoadFinished; no rows gives an empty list.
     */
    private fun querryReminders(
        onLoadFinished: (List<ReminderModel>) -> Unit,
        query: String
    ) {
        object : AsyncTask<String, Void, List<ReminderModel>>() {
            override fun doInBackground(vararg params: String?): List<ReminderModel> {
                val sql = params[0]
                val reminders = ArrayList<ReminderModel>()
                val cursor = dbHelper.readableDatabase.rawQuery(sql, null)
                while (cursor.moveToNext()) {
                    val reminderModel = parseReminderModel(cursor)
                    reminders.add(reminderModel)
                }
                cursor.close()

                return reminders
            }

            override fun onPostExecute(result: List<ReminderModel>) {
                onLoadFinished(result)
            }
        }.execute(query)
    }

    /**
     * Argument order follows the ReminderModel constructor. getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is absent from the cursor.
     */
    private fun parseReminderModel(cursor: Cursor) = ReminderModel(
        cursor.getInt(cursor.getColumnIndexOrThrow("reminder_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("reminder_channelId")),
        cursor.getLong(cursor.getColumnIndexOrThrow("reminder_startTime")),
        cursor.getLong(cursor.getColumnIndexOrThrow("reminder_epgStartTime")),
        cursor.getLong(cursor.getColumnIndexOrThrow("reminder_endTime")),
        cursor.getString(cursor.getColumnIndexOrThrow("reminder_title"))
    )

    /**
     * Only reminder_startTime moves; reminder_epgStartTime stays, so deleteReminder and the EPG
     * join in getEpgsSelect still find the reminder by its programme start. The row is picked by
     * reminder.id.
     */
    override fun snoozeReminder(reminder: ReminderModel, snoozeTimeSeconds: Long) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val cValues = ContentValues()
                cValues.put("reminder_startTime", snoozeTimeSeconds)

                val dbInstance = dbHelper.writableDatabase
                dbInstance.update(
                    "reminder_schedule", cValues,
                    "reminder_id = ${reminder.id}", null
                )
                return null
            }
        }.execute()
    }

    /**
     * sqlEscapeString wraps the id in single quotes and doubles any embedded quote, so the id
     * enters the SQL as one literal. All of the channel's reminders are returned, earliest start
     * first.
     */
    override fun getRemindersByChannel(channelId: String, onLoadFinished: (List<ReminderModel>) -> Unit) {
        val query = "SELECT * " +
                "FROM reminder_schedule " +
                "WHERE (reminder_channelId == ${DatabaseUtils.sqlEscapeString(channelId)} " +
                ") ORDER BY reminder_startTime ASC"
        querryReminders(onLoadFinished, query)
    }

    /**
     * A reminder is removed once its end time is at or before the given second; for example,
     * endTime 1000 is deleted when currentTimeInSeconds is 1000.
     */
    override fun deleteExpiredReminders(currentTimeInSeconds: Long) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val db = dbHelper.writableDatabase

                db.delete(
                    "reminder_schedule",
                    "reminder_endTime <= $currentTimeInSeconds",
                    null
                )

                return null
            }
        }.execute()
    }

    /**
     * Matches on channel and programme start rather than reminder_startTime, so a snoozed reminder
     * is still found.
     */
    override fun deleteReminder(channelId: String, epgStartTime: Long) {
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val db = dbHelper.writableDatabase

                db.delete(
                    "reminder_schedule",
                    "reminder_channelId = ${DatabaseUtils.sqlEscapeString(channelId)} AND reminder_epgStartTime = $epgStartTime",
                    null
                )

                return null
            }
        }.execute()
    }

    /**
     * All three steps share one transaction. An exception skips setTransactionSuccessful, so
     * endTransaction rolls everything back and completion gets false. Failed single inserts do not
     * abort: the transaction still commits, but a non-zero error count also makes completion
     * receive false.
     */
    override fun updateEPGs(epgList: List<EpgDbModel>, completion: ((Boolean) -> Unit)?) {
        object : AsyncTask<Void, Void, Boolean>() {
            override fun doInBackground(vararg params: Void?): Boolean {
                var success = false
                var insertionErrors = 0

                dbHelper.writableDatabase.beginTransaction()
                try {
                    // Deleting each channel's merged time span first clears old programmes that
                    // overlap the new ones but would not collide on the (chan_id, start, stop)
                    // unique key.
                    val timeRangesForChannels = getEpgTimeRanges(epgList)
                    removeEpgTimeRanges(timeRangesForChannels)
                    insertionErrors = insertBulkEpgs(epgList)

                    dbHelper.writableDatabase.setTransactionSuccessful()
                    success = true
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    dbHelper.writableDatabase.endTransaction()
                }

                return success && insertionErrors == 0
            }

            override fun onPostExecute(success: Boolean) {
                super.onPostExecute(success)
                // completion runs on the main thread via onPostExecute and may be null, in which
                // case the result is dropped.
                completion?.invoke(success)
            }
        }.execute()
    }

    /**
     * Runs synchronously on the caller's thread, with one query per channel. Every requested id
     * becomes a key, mapped to an empty list when nothing is valid after currentServerTime; a
     * repeated id just overwrites its key.
     */
    override fun getSortedEpgsAcs(
        channelIds: List<String>,
        currentServerTime: Long
    ): Map<String, List<EpgDbModel>> {
        val resultMap = hashMapOf<String, List<EpgDbModel>>()
        channelIds.forEach { channelId ->
            val epgs = getEpgs(channelId, currentServerTime)
            resultMap[channelId] = epgs
        }
        return resultMap
    }

    override fun getEpgsChannelList(
        channelIds: List<String>,
        currentTime: Long,
        onLoadFinished: (Map<String, List<EpgDbModel>>) -> Unit
    ) {
        // Each channel gets at most two programmes: the earliest-starting ones that have not
        // stopped before currentTime.
        object : AsyncTask<String, Void, Map<String, List<EpgDbModel>>>() {
            override fun doInBackground(vararg params: String?): Map<String, List<EpgDbModel>> {
                val resultMap = hashMapOf<String, List<EpgDbModel>>()
                channelIds.forEach { channelId ->
                    val epgs = getEpgsChannelList(channelId, currentTime)
                    resultMap[channelId] = epgs
                }
                return resultMap
            }

            override fun onPostExecute(result: Map<String, List<EpgDbModel>>) {
                onLoadFinished(result)
            }
        }.execute()
    }

    /**
     * stop >= currentTime keeps a programme that ends exactly at currentTime, whereas
     * getNowNextEpgSql uses a strict now < stop. For example, at 1000 a 900–1000 programme appears
     * here but not there.
     */
    private fun getEpgsChannelList(channelId: String, currentTime: Long): List<EpgDbModel> {
        val sql = getEpgsSelect() +
                " WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} " +
                "AND " +
                " stop >= $currentTime " +
                ") ORDER BY start ASC LIMIT 2"
        return fillEpgListFromDB(sql)
    }

    /**
     * Runs on whatever thread calls it; both the AsyncTask bodies and the synchronous
     * getSortedEpgsAcs use it. Rows come back in the order the SQL gives.
     */
    private fun fillEpgListFromDB(sql: String): ArrayList<EpgDbModel> {
        val cursor = dbHelper.readableDatabase.rawQuery(sql, null)

        val arrayList = arrayListOf<EpgDbModel>()

        while (cursor.moveToNext()) {
            arrayList.add(getEpgFromCursor(cursor))
        }

        cursor.close()
        return arrayList
    }

    /**
     * No time filter: every stored programme of the channel, expired ones included, earliest start
     * first.
     */
    override fun getSortedEpgsAcs(channelId: String, onLoadFinished: (List<EpgDbModel>) -> Unit) {
        val sql = getEpgsSelect() +
                " WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)}" +
                ") ORDER BY start ASC"
        asyncGetEpg(onLoadFinished, sql)
    }

    override fun getSortedEpgsDesc(
        channelId: String,
        currentServerTime: Long,
        onLoadFinished: (List<EpgDbModel>) -> Unit
    ) {
        // Only rows whose valid value is after currentServerTime, latest start first.
        val sql = getEpgsSelect() +
                " WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND " +
                " valid > $currentServerTime " +
                ") ORDER BY start DESC"
        asyncGetEpg(onLoadFinished, sql)
    }

    private fun getEpgs(channelId: String, currentServerTime: Long): List<EpgDbModel> {
        val sql = getEpgsSelect() +
                " WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND " +
                " valid > $currentServerTime " +
                ") ORDER BY start ASC"
        return fillEpgListFromDB(sql)
    }

    /**
     * Shared by the single-channel reads. A null result in onPostExecute becomes an empty list, so
     * onLoadFinished receives a list in both cases.
     */
    private fun asyncGetEpg(onLoadFinished: (List<EpgDbModel>) -> Unit, sql: String) {
        object : AsyncTask<String, Void, List<EpgDbModel>>() {
            override fun doInBackground(vararg params: String?): List<EpgDbModel> {
                val sourceCursor = dbHelper.readableDatabase.rawQuery(sql, null)
                val arrayList = arrayListOf<EpgDbModel>()
                while (sourceCursor.moveToNext()) {
                    arrayList.add(getEpgFromCursor(sourceCursor))
                }
                sourceCursor.close()
                return arrayList
            }

            override fun onPostExecute(result: List<EpgDbModel>?) {
                onLoadFinished(result ?: listOf())
            }
        }.execute(sql)
    }

    /**
     * Deletes by the valid column, not by stop, so a row is kept until its valid value falls below
     * the given second, whatever its stop.
     */
    override fun deleteExpiredEpgs(currentTimeSeconds: Long) {
        object : AsyncTask<Void, Void, Int>() {
            override fun doInBackground(vararg params: Void?): Int {
                return dbHelper.writableDatabase.delete(
                    "epg",
                    "valid < $currentTimeSeconds",
                    null
                )
            }
        }.execute()
    }

    /**
     * Delete all {@code EpgDbModel}s from database for given <channel, start-stop time> set
     */
    private fun removeEpgTimeRanges(timeRangesPerChannel: Map<String, List<Pair<Long, Long>>>) {
        val dbInstance = dbHelper.writableDatabase
        timeRangesPerChannel.forEach {
            // For each channel, a row is deleted when its start lies in [first, second) or its
            // stop lies in (first, second] of any merged range. With range (100, 200), rows
            // 150–250 and 50–120 go, while neighbours 200–300 and 0–100 that only touch the edges
            // stay.
            val filter = """
                            chan_id == ${DatabaseUtils.sqlEscapeString(it.key)}
                        AND ${it.value.joinToString(" OR ", "(", ")") {
                """
                    ((start >= ${it.first} AND start < ${it.second}) OR (stop > ${it.first} AND stop <= ${it.second}))
                """.trimIndent()
            }}
                    """.trimIndent()
            // Runs inside updateEPGs's transaction, so these deletes are rolled back together with
            // the inserts if anything throws.
            dbInstance.delete("epg", filter, null)
        }
    }

    /**
     * Insert all {@code EpgDbModel}s to database, replacing conflicting rows.
     * Returns the number of failed inserts.
     */
    private fun insertBulkEpgs(epgList: List<EpgDbModel>): Int {
        val dbInstance = dbHelper.writableDatabase
        var errorCount = 0

        // One ContentValues is reused; clear() at the top of each iteration keeps the previous
        // programme's columns from leaking into the next.
        val cValues = ContentValues()
        epgList.forEach { epg ->
            cValues.clear()
            cValues.put("stop", epg.stop)
            cValues.put("major_category", epg.majorCategory)
            // List fields are stored joined by ';' and split back on ';' in getEpgFromCursor, and
            // a null list stores NULL. An element containing ';' would come back as two entries.
            cValues.put("sub_categories", epg.categoties?.joinToString(";"))
            cValues.put("title", epg.title)
            cValues.put("start", epg.start)
            cValues.put("chan_name", epg.channelName)
            cValues.put("valid", epg.valid)
            cValues.put("chan_id", epg.channelId)
            cValues.put("subtitle", epg.vendorSubtitle)
            cValues.put("year", epg.year)
            cValues.put("originalTitle", epg.originalTitle)
            cValues.put("short_summary", epg.shortSummary)
            cValues.put("country", epg.country?.joinToString(";"))
            cValues.put("actors", epg.actors?.joinToString(";"))
            cValues.put("episode", epg.episode)
            cValues.put("season", epg.season)
            cValues.put("agerating", epg.ageRestriction)
            cValues.put("overall_rating", epg.overallRating)
            cValues.put("cover", epg.cover)
            cValues.put("thumbnail", epg.thumbnail)
            cValues.put("directors", epg.directors?.joinToString(";"))
            // The epg table is UNIQUE on (chan_id, start, stop), so the same programme arriving
            // again replaces its old row. insertWithOnConflict returns -1 on a failed insert
            // instead of throwing, and that is what the counter tracks.
            val rowId =
                dbInstance.insertWithOnConflict(
                    "epg", null, cValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

            if (rowId == -1L) {
                errorCount++
            }
        }

        return errorCount
    }

    /* Channels */

    override fun getChannel(channelId: String, onLoadFinished: (ChannelDbModel) -> Unit) {
        // LIMIT 1 because only the first matching row is used.
        val sql = "SELECT * FROM channels " +
                "WHERE ( id = ${DatabaseUtils.sqlEscapeString(channelId)}) limit 1"

        object : AsyncTask<String, Void, ChannelDbModel?>() {
            override fun doInBackground(vararg params: String?): ChannelDbModel? {
                val sql = params[0]
                val sourceCursor = dbHelper.readableDatabase.rawQuery(sql, null)

                if (sourceCursor.count > 0) {
                    sourceCursor.moveToFirst()

                    val channel = getChannelDBModel(sourceCursor)
                    sourceCursor.close()
                    return channel
                }

                sourceCursor.close()
                return null
            }

            override fun onPostExecute(result: ChannelDbModel?) {
                // For an unknown id, onLoadFinished is not called at all.
                if (result == null) return

                onLoadFinished(result)
            }
        }.execute(sql)
    }

    /**
     * All channels are written in one transaction, and a null collection results in an empty
     * transaction. The column mapping must stay in step with updateChannel and getChannelDBModel.
     */
    override fun updateChannels(channels: Collection<ChannelDbModel>) {
        object : AsyncTask<Collection<ChannelDbModel>?, Void, Void>() {
            override fun doInBackground(vararg params: Collection<ChannelDbModel>?): Void? {
                dbHelper.writableDatabase.beginTransaction()

                try {
                    val channelsCollection = params[0]
                    channelsCollection?.forEach { channel ->
                        val cValues = ContentValues()
                        cValues.put("name", channel.name)
                        cValues.put("id", channel.id)
                        cValues.put("category", channel.category)
                        cValues.put("tumblUrl", channel.tumblrUrl)
                        cValues.put("position", channel.position)
                        cValues.put("age", channel.age)
                        cValues.put("audio", channel.audio)
                        cValues.put("subtitles", channel.subtitles)
                        cValues.put("resolution", channel.resolution)
                        cValues.put("logos", channel.logos)
                        cValues.put("baseUrl", channel.baseUrl)
                        cValues.put("access", channel.access)
                        cValues.put("visibility", channel.visibility)
                        cValues.put("locked", channel.locked)
                        // CONFLICT_REPLACE replaces an existing row that collides with this one on
                        // any unique constraint of the channels table.
                        dbHelper.writableDatabase.insertWithOnConflict(
                            "channels",
                            null,
                            cValues,
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
                } finally {
                    dbHelper.writableDatabase.setTransactionSuccessful()
                    dbHelper.writableDatabase.endTransaction()
                }
                return null
            }
        }.execute(channels)
    }

    /**
     * Uses the same column mapping as updateChannels, for one channel and without a transaction;
     * the parameter named channelsCollection holds a single model.
     */
    override fun updateChannel(channelDbModel: ChannelDbModel) {
        object : AsyncTask<ChannelDbModel, Void, Void>() {
            override fun doInBackground(vararg params: ChannelDbModel): Void? {
                val channelsCollection = params[0]
                val cValues = ContentValues()
                cValues.put("name", channelsCollection.name)
                cValues.put("id", channelsCollection.id)
                cValues.put("category", channelsCollection.category)
                cValues.put("tumblUrl", channelsCollection.tumblrUrl)
                cValues.put("position", channelsCollection.position)
                cValues.put("age", channelsCollection.age)
                cValues.put("audio", channelsCollection.audio)
                cValues.put("subtitles", channelsCollection.subtitles)
                cValues.put("resolution", channelsCollection.resolution)
                cValues.put("logos", channelsCollection.logos)
                cValues.put("baseUrl", channelsCollection.baseUrl)
                cValues.put("access", channelsCollection.access)
                cValues.put("visibility", channelsCollection.visibility)
                cValues.put("locked", channelsCollection.locked)
                dbHelper.writableDatabase.insertWithOnConflict(
                    "channels", null, cValues,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                return null
            }
        }.execute(channelDbModel)
    }

    private fun getChannelsListFromDb(sql: String): ArrayList<ChannelDbModel> {
        val sourceCursor = dbHelper.readableDatabase.rawQuery(sql, null)
        val arrayList = arrayListOf<ChannelDbModel>()

        while (sourceCursor.moveToNext()) {
            arrayList.add(getChannelDBModel(sourceCursor))
        }

        sourceCursor.close()
        return arrayList
    }

    /**
     * Replaces the whole table rather than merging: dropping and recreating it inside the
     * transaction clears every earlier row. Only stop, category, title, start, channel name,
     * valid, channel id and subtitle are stored, matching the recommended_epg columns.
     */
    override fun replaceRecommendedEpgs(epgs: List<EpgDbModel>) {
        object : AsyncTask<List<EpgDbModel>?, Void, Void>() {
            override fun doInBackground(vararg params: List<EpgDbModel>?): Void? {
                val db = dbHelper.writableDatabase
                db.beginTransaction()
                db.execSQL("DROP TABLE IF EXISTS recommended_epg")
                db.execSQL(RecommendedEpgTable().getCreateSQLStatement())

                val recommendedEpgs = params[0]
                recommendedEpgs?.let {
                    recommendedEpgs.forEach { epgDbModel ->
                        val cValues = ContentValues()
                        cValues.put("stop", epgDbModel.stop)
                        cValues.put("major_category", epgDbModel.majorCategory)
                        cValues.put("title", epgDbModel.title)
                        cValues.put("start", epgDbModel.start)
                        cValues.put("chan_name", epgDbModel.channelName)
                        cValues.put("valid", epgDbModel.valid)
                        cValues.put("chan_id", epgDbModel.channelId)
                        cValues.put("subtitle", epgDbModel.vendorSubtitle)
                        db.insert("recommended_epg", null, cValues)
                    }
                }

                db.setTransactionSuccessful()
                db.endTransaction()

                return null
            }
        }.execute(epgs)
    }

    /**
     * Runs synchronously on the caller's thread. Every call writes _id 1, so when _id is the
     * config table's key the previous config row is replaced instead of a second row being added.
     */
    override fun updateConfig(config: ConfigDbModel) {
        val cValues = ContentValues()
        cValues.put("_id", 1)
        cValues.put("base_url", config.baseUrl)
        cValues.put("base_url_last_timestamp", config.currentTimeMillis)
        cValues.put("loginDomain", config.loginDomain)
        cValues.put("hockey_app_id", config.hockeyAppId)
        dbHelper.writableDatabase.insertWithOnConflict(
            "config", null, cValues,
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * return all channel IDs that doesn't have EPGs available for 3hours in the future
     * param @currentTimeSeconds in seconds
     */
    override fun filterChannelsWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long
    ): List<String> {
        // Three hours in seconds: the width of the window checked from currentTimeSeconds.
        val threeHoursSeconds = 10800L
        val channels = channelIds.toMutableList()
        // length is the number of window seconds covered by the channel's programmes: their summed
        // durations, minus the part of the earliest-starting one before now and the part of the
        // latest-stopping one after the window end. With now 1000 (window end 11800) and
        // programmes 500–4000 and 4000–12000, the result is 11500 − (500 + 200) = 10800, so the
        // channel counts as covered. A gap lowers the total, and overlapping programmes push it
        // above 10800.
        val sql = """
                SELECT
                chan_id,
                (sum(stop) - sum(start))
                    - ((max($currentTimeSeconds, min(start)) - min(start))
                        + (max(stop) - min(($currentTimeSeconds + $threeHoursSeconds), max(stop))))
                AS length
                FROM epg
                WHERE stop > $currentTimeSeconds AND start < ($currentTimeSeconds + $threeHoursSeconds)
                GROUP BY chan_id
                """
        val sourceCursor = dbHelper.readableDatabase.rawQuery(sql, null)
        // Only an exact 10800 removes a channel. Channels with no programme in the window produce
        // no row and so stay in the returned list. remove drops only the first occurrence of a
        // repeated id.
        if (sourceCursor.moveToFirst()) {
            do {
                val channelId = sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("chan_id"))
                val epgLength = sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("length"))
                if (epgLength == threeHoursSeconds.toInt()) {
                    channels.remove(channelId)
                }
            } while (sourceCursor.moveToNext())
        }

        sourceCursor.close()
        return channels
    }

    /**
     * Finds the earliest `stop` time among the last EPGs of the given channels;
     * a channel without any current or future EPG yields the current time.
     */
    override fun getFirstTimeWithoutFutureEpgs(
        channelIds: List<String>,
        currentTimeSeconds: Long,
        completion: (Long) -> Unit
    ) {
        object : AsyncTask<Void, Void, Long>() {
            override fun doInBackground(vararg params: Void?): Long {
                // Zero doubles as "not set yet". With now 1000, if channel A's last running
                // programme stops at 5000 and B's at 3000, the result is 3000. If any channel has
                // no such programme, the value drops to 1000 and stays there, because every other
                // stop is at least now. An empty channelIds list yields 0.
                var epgStop = 0L
                for (channelId in channelIds) {
                    val epgList = fillEpgListFromDB(getClosestStopSql(channelId, currentTimeSeconds))
                    if (epgStop == 0L || epgList.isEmpty() || epgList.last().stop < epgStop) {
                        epgStop = epgList.lastOrNull()?.stop ?: currentTimeSeconds
                    }
                }

                return epgStop
            }

            override fun onPostExecute(result: Long?) {
                super.onPostExecute(result)
                completion.invoke(result ?: 0)
            }
        }.execute()
    }

    /**
     * Picks the channel's programme with the latest start among those not ended by
     * currentTimeSeconds, that is, the last stored one that is still current or upcoming. It reads
     * the epg table alone, so hasReminder is not set from this query.
     */
    private fun getClosestStopSql(channelId: String, currentTimeSeconds: Long): String {
        return "SELECT * " +
                "FROM epg " +
                "WHERE ( chan_id = ${DatabaseUtils.sqlEscapeString(channelId)} AND " +
                " stop >= $currentTimeSeconds" +
                ") ORDER BY start DESC limit 1"
    }

    /**
     * visibility and locked are stored as integers; only 1 reads as true.
     */
    private fun getChannelDBModel(sourceCursor: Cursor): ChannelDbModel {
        val visibleInt =
            sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("visibility"))
        val visible = visibleInt == 1

        val lockedInt =
            sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("locked"))
        val locked = lockedInt == 1

        return ChannelDbModel(
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("name")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("id")),
            sourceCursor.getLong(sourceCursor.getColumnIndexOrThrow("category")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("tumblUrl")),
            sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("position")),
            sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("age")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("audio")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("subtitles")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("resolution")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("logos")),
            sourceCursor.getString(sourceCursor.getColumnIndexOrThrow("baseUrl")),
            sourceCursor.getInt(sourceCursor.getColumnIndexOrThrow("access")),
            visible,
            locked
        )
    }

    /**
     * LEFT JOIN keeps every programme. The reminder_* columns are NULL unless a reminder has the
     * same channel and its reminder_epgStartTime equals the programme start. No column name is
     * shared between the two tables, so lookups by name in getEpgFromCursor stay unambiguous.
     */
    private fun getEpgsSelect(): String {
        return "SELECT * FROM epg LEFT JOIN reminder_schedule ON (chan_id = reminder_channelId AND start = reminder_epgStartTime)"
    }

    /**
     * Argument order must match EpgDbModel's constructor. Semicolon-joined columns are split with
     * empty pieces dropped: 'a;;b' gives [a, b], an empty string gives an empty list, and NULL
     * gives null.
     */
    private fun getEpgFromCursor(cursor: Cursor): EpgDbModel {
        val stop = cursor.getLong(cursor.getColumnIndexOrThrow("stop"))
        val majorCategory =
            cursor.getString(cursor.getColumnIndexOrThrow("major_category"))
        val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
        val start = cursor.getLong(cursor.getColumnIndexOrThrow("start"))

        val channelName = cursor.getString(cursor.getColumnIndexOrThrow("chan_name"))
        val channelId = cursor.getString(cursor.getColumnIndexOrThrow("chan_id"))
        val vendorSubtitle =
            cursor.getString(cursor.getColumnIndexOrThrow("subtitle"))
        val valid = cursor.getLong(cursor.getColumnIndexOrThrow("valid"))
        val categories = cursor.getString(cursor.getColumnIndexOrThrow("sub_categories"))?.split(";")?.filter { !it.isNullOrEmpty() }
        val year = cursor.getString(cursor.getColumnIndexOrThrow("year"))
        val originalTitle = cursor.getString(cursor.getColumnIndexOrThrow("originalTitle"))
        val shortSummary = cursor.getString(cursor.getColumnIndexOrThrow("short_summary"))
        val country = cursor.getString(cursor.getColumnIndexOrThrow("country"))?.split(";")?.filter { !it.isNullOrEmpty() }
        val actors = cursor.getString(cursor.getColumnIndexOrThrow("actors"))?.split(";")?.filter { !it.isNullOrEmpty() }
        val episode = cursor.getString(cursor.getColumnIndexOrThrow("episode"))
        val season = cursor.getString(cursor.getColumnIndexOrThrow("season"))
        val age = cursor.getString(cursor.getColumnIndexOrThrow("agerating"))
        val overallRating = cursor.getDouble(cursor.getColumnIndexOrThrow("overall_rating"))
        val cover = cursor.getString(cursor.getColumnIndexOrThrow("cover"))
        val thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"))
        val directors = cursor.getString(cursor.getColumnIndexOrThrow("directors"))?.split(";")?.filter { !it.isNullOrEmpty() }

        val epg = EpgDbModel(
            stop,
            majorCategory,
            title,
            start,
            channelName,
            channelId,
            vendorSubtitle,
            valid,
            categories,
            year,
            originalTitle,
            shortSummary,
            country,
            actors,
            episode,
            season,
            age,
            overallRating,
            cover,
            thumbnail,
            directors
        )

        // The reminder column is only present when the query joins reminder_schedule
        val indexOf = cursor.getColumnIndex("reminder_id")
        // A non-NULL reminder_id means the LEFT JOIN found a matching reminder row.
        if (indexOf != -1) {
            epg.hasReminder = !cursor.isNull(indexOf);
        }

        return epg
    }

    /**
     * Groups given {@code EpgDbModel}s list into a collection per channel, and provides a map of
     * each group to a list of time ranges ({@code Pair<Long, Long>}) for each {@code EpgDbModel} in the group.
     * Ranges are sorted by start; a range starting at or before the current merged end is merged into it,
     * and the merged end becomes that range's stop.
     */
    private fun getEpgTimeRanges(epgList: List<EpgDbModel>): Map<String, List<Pair<Long, Long>>> {
        // groupBy keeps only start and stop for each programme, keyed by channel id, before the
        // per-channel sort.
        val channelRangesMap = epgList.groupBy({ it.channelId }, { Pair<Long, Long>(it.start, it.stop) })

        return channelRangesMap.mapValues { (_, value) ->
            val mergedList = mutableListOf<Pair<Long, Long>>()
            var mergedStart = 0L
            var mergedEnd = 0L
            var isInitialEpg = true

            // Example for ranges (100,200), (200,300), (400,500). The first opens 100–200. Since
            // 200 is not greater than 200, the second extends the end to 300. Then 400 > 300
            // closes 100–300 and opens 400–500, which the check after the loop adds. The result is
            // [(100,300),(400,500)]; ranges that touch merge because the test is strictly greater.
            value.sortedBy { it.first }.forEach {
                if (it.first > mergedEnd) {
                    if (isInitialEpg) {
                        isInitialEpg = false
                    } else {
                        mergedList.add(Pair(mergedStart, mergedEnd))
                    }
                    mergedStart = it.first
                    mergedEnd = it.second
                } else {
                    mergedEnd = it.second
                }
            }

            if (mergedStart != 0L && mergedEnd != 0L) {
                mergedList.add(Pair(mergedStart, mergedEnd))
            }
            mergedList
        }
    }

    private fun getNowNextEpgSql(now: Long): String {
        // A CTE lists every channel present in epg. For each one, the correlated subquery picks
        // the _ids of up to two programmes with now < stop, earliest start first: the current
        // programme and the next. Only epg.* and reminder_schedule.* are selected, so the CTE's
        // chan_id does not appear as a second column of that name. The LEFT JOIN supplies the
        // reminder columns that set hasReminder.
        return """
            WITH channel_id
              AS (
                SELECT DISTINCT chan_id
                  FROM epg
              )
              SELECT epg.*, reminder_schedule.*
                FROM epg, channel_id
                LEFT
                JOIN reminder_schedule
                  ON (epg.chan_id = reminder_schedule.reminder_channelId
                 AND  epg.start = reminder_schedule.reminder_epgStartTime)
               WHERE epg._id IN (
                 SELECT _id
                   FROM epg
                  WHERE chan_id = channel_id.chan_id
                    AND $now < stop
               ORDER BY start ASC
                  LIMIT 2
               )
        """.trimIndent()
    }

    override fun getNowNextEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit) {
        object : AsyncTask<Void, Void, Map<String, List<EpgDbModel>>>() {
            override fun doInBackground(vararg params: Void?): Map<String, List<EpgDbModel>> {
                val epgList = fillEpgListFromDB(getNowNextEpgSql(now))
                // groupBy keeps cursor row order inside each channel's list; channels with no
                // programme ending after now are absent from the map.
                return epgList.groupBy({ it.channelId }, { it })
            }

            override fun onPostExecute(result: Map<String, List<EpgDbModel>>?) {
                callback(result ?: mapOf())
            }
        }.execute()
    }

    private fun getNowEpgSql(now: Long): String {
        // A programme is current when start <= now < stop: at now 1000, 900–1000 is excluded and
        // 1000–1100 included. There is no reminder join, so hasReminder is not set from these
        // rows.
        return """
            SELECT *
              FROM epg
             WHERE $now >= start
               AND $now < stop
        """.trimIndent()
    }

    override fun getNowEpg(now: Long, callback: (Map<String, List<EpgDbModel>>) -> Unit) {
        object : AsyncTask<Void, Void, Map<String, List<EpgDbModel>>>() {
            override fun doInBackground(vararg params: Void?): Map<String, List<EpgDbModel>> {
                val epgList = fillEpgListFromDB(getNowEpgSql(now))
                // Channels with no programme running at now do not appear as keys.
                return epgList.groupBy({ it.channelId }, { it })
            }

            override fun onPostExecute(result: Map<String, List<EpgDbModel>>?) {
                callback(result ?: mapOf())
            }
        }.execute()
    }

    override fun getFavoriteAssets(
        favoriteAssetsKeys: List<EpgFavoriteInfoDbModel>,
        currentServerTime: Long,
        onLoadFinishedCallback: (List<EpgDbModel>) -> Unit
    ) {
        object : AsyncTask<Void, Void, List<EpgDbModel>>() {
            override fun doInBackground(vararg params: Void?): List<EpgDbModel> {
                // Favourites are processed newest timestamp first, and the output keeps that
                // order. Keys without a matching row valid after currentServerTime are dropped by
                // mapNotNull. The destructuring takes the first three components of
                // EpgFavoriteInfoDbModel as channel, start and end.
                return favoriteAssetsKeys
                    .sortedByDescending { it.timestamp }
                    .mapNotNull { (channelId, startTime, endTime) ->
                        val sql = """
                                ${getEpgsSelect()} 
                                WHERE
                                 chan_id = ${DatabaseUtils.sqlEscapeString(channelId)}
                                  AND valid > '$currentServerTime'
                                  AND start = '$startTime'
                                  AND stop = '$endTime'
                                """.trimIndent()

                        // The times are quoted as text, but SQLite converts a text literal
                        // compared with an INTEGER-affinity column to a number, so the match is
                        // numeric. Only the first matching row is used.
                        val cursor = dbHelper.readableDatabase.rawQuery(sql, null)
                        var epg: EpgDbModel? = null
                        if (cursor.count > 0) {
                            cursor.moveToFirst()
                            epg = getEpgFromCursor(cursor)
                        }
                        cursor.close()
                        epg
                    }
            }

            override fun onPostExecute(result: List<EpgDbModel>) {
                onLoadFinishedCallback(result)
            }
        }.execute()
    }

    /**
     * The holder is typed on IDBManager, so the instance it produces is seen only through the
     * interface.
     */
    companion object : SingletonHolder<IDBManager, Context>({ DBManager(it) })
}
