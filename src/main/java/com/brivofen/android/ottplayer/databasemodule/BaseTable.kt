/*
 * Base for SQLite table definitions, where subclasses set tableName and fill columnsMap with
 * column name to type declaration. getCreateSQLStatement turns these into a CREATE TABLE IF NOT
 * EXISTS statement, and onCreate runs it. onUpgrade rebuilds the table when the version rises and
 * copies over the data of columns that are still in the schema. Columns appear in HashMap
 * iteration order, which need not match the order they were added.
 */
package com.brivofen.android.ottplayer.databasemodule

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class BaseTable {

    abstract val tableName: String
    /**
     * Appended after the column list, separated by a comma; an empty value adds nothing.
     */
    protected open val additionalCreateStatement: String = ""

    protected val columnsMap: HashMap<String, String> = HashMap()

    fun onCreate(db: SQLiteDatabase) {
        db.execSQL(getCreateSQLStatement())
    }

    fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < newVersion) recreateTableWithData(db)
    }

    fun drop(db: SQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS $tableName")
    }

    fun getCreateSQLStatement(): String {
        val sql = StringBuilder()
        sql.append("CREATE TABLE IF NOT EXISTS").append(" ")
            .append(tableName).append(" ")
            .append("(")

        // For a map with a TEXT and b INTEGER this yields "CREATE TABLE IF NOT EXISTS t (a TEXT,b
        // INTEGER);", with the pair order taken from the HashMap.
        columnsMap.keys.forEachIndexed { index, key ->
            if (index != 0) sql.append(",")
            sql.append(key)
                .append(" ")
                .append(columnsMap[key])
        }

        if (additionalCreateStatement.isNotEmpty()) sql.append(",").append(additionalCreateStatement)

        return sql.append(");").toString()
    }

    /**
     * onCreate runs first so the rename and column lookup also work when the table did not exist
     * yet. The old table is renamed to temp_<name>, the new schema is created, shared columns are
     * copied and the temp table is dropped, all inside one transaction.
     */
    private fun recreateTableWithData(db: SQLiteDatabase) {
        try {
            db.beginTransaction()
            onCreate(db)
            val columns = getColumns(db)
            db.execSQL("alter table $tableName rename to 'temp_$tableName'")
            db.execSQL(getCreateSQLStatement())
            val createdTableColumns = columnsMap.keys.toList()
            if (columns != null) {
                // copy only the columns that still exist in the new schema
                columns.retainAll(createdTableColumns)
                // If no old column survives, cols is empty and the insert is not valid SQL, so it
                // throws and the catch block runs.
                val cols = join(columns, ",")
                db.execSQL(
                    String.format(
                        "insert into %s (%s) select %s from temp_%s",
                        tableName, cols, cols, tableName
                    )
                )
            }
            db.execSQL("drop table temp_$tableName")
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // On any failure the table is dropped and recreated empty, and the transaction is
            // still marked successful, so that empty table is committed and the old rows are gone.
            drop(db)
            onCreate(db)
            db.setTransactionSuccessful()
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    private fun join(list: List<String>, delimiter: String): String {
        return list.joinToString(delimiter)
    }

    private fun getColumns(db: SQLiteDatabase): MutableList<String>? {
        var ar: MutableList<String>? = null
        var c: Cursor? = null
        try {
            // Column names come from the result set itself, so they are available even when the
            // table has no rows; the method returns null if the query throws.
            c = db.rawQuery("select * from $tableName limit 1", null)
            if (c != null) {
                ar = mutableListOf(*c.columnNames)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
        }
        return ar
    }
}
