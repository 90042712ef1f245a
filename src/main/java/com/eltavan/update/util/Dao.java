/*
 * Process-wide singleton that stores per-thread download progress in the record_task SQLite table,
 * keyed by url and thread_id. Each query or update method opens its own database through
 * DatabaseHelper and closes it before returning. All of them lock on the singleton, so they run
 * one at a time. Errors are caught and printed, and callers get a default (an empty or partial
 * list, or false) instead of an exception.
 */
package com.eltavan.update.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class Dao {
	private Context context;
	private static Dao dao ;
	
	private Dao(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the first caller's context is kept; later arguments are ignored.
	 */
	static Dao getInstance(Context context) {
		if(null == dao) {
			dao = new Dao(context);
		}
		return dao;
	}
	
	/**
	 * A new helper is made on every call. If opening fails, this returns null, and the caller's
	 * own try block catches the resulting NullPointerException.
	 */
	SQLiteDatabase getConnection() {
		SQLiteDatabase sqliteDatabase = null;
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			sqliteDatabase = dbHelper.getReadableDatabase();
		} catch (Exception e) {
		}
		return sqliteDatabase;
	}
	
	/** 判断是否有记录存在 */
	boolean isHasInfors(String urlstr) {
		synchronized (this) {
			SQLiteDatabase sqliteDatabase = getConnection();
			Cursor cursor = null;

			int count = -1;
			try {
				String sql = "select count(*)  from record_task where url=?";
				cursor = sqliteDatabase.rawQuery(sql,
						new String[] { urlstr });
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sqliteDatabase != null) {
					sqliteDatabase.close();
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			// True only when no row matches. For example, 3 rows give false, and an error leaves
			// count at -1, which also gives false.
			return count == 0;
		}
	}

	/** 保存下载的具体信息 */
	synchronized void saveInfos(List<DownloadFile> infos) {
		SQLiteDatabase sqliteDatabase = null;
		sqliteDatabase = getConnection();
		// Each record is inserted with is_start 0. No transaction wraps the loop, so rows inserted
		// before an exception stay.
		try {
			for (DownloadFile file : infos) {
				String sql = "insert into record_task(thread_id,start_pos, end_pos,compelete_size,url,is_start) values (?,?,?,?,?,?)";
				Object[] bindArgs = { file.getCurrentThread(),
						file.getStartPos(), file.getEndPos(),
						file.getCompleteSize(), file.getUrl(), 0 };
				sqliteDatabase.execSQL(sql, bindArgs);
			}
		} catch (Exception e) {

		} finally {
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
			}
		}
	}

	/** 得到下载具体信息，传递参数url部分，此处的url为上次下载的升级包记录，不同的升级包url不同 */
	synchronized List<DownloadFile> getInfos(String urlstr) {
		List<DownloadFile> list = new ArrayList<DownloadFile>();
		SQLiteDatabase sqliteDatabase = getConnection();
		Cursor cursor = null;
		try {
			String sql = "select thread_id, start_pos, end_pos,compelete_size,url,is_start from record_task where url=?";
			cursor = sqliteDatabase.rawQuery(
					sql,new String[] { urlstr });
			// Columns are read by index in the select order: thread_id, start_pos, end_pos,
			// compelete_size, url, is_start. An is_start of 1 maps to true and any other value to
			// false. Rows read before an error are still returned.
			while (cursor.moveToNext()) {
				DownloadFile info;
				int compeletSize = cursor.getInt(3);
				int starPos = cursor.getInt(1);
				int endPos = cursor.getInt(2);
				
				boolean isStart = (cursor.getInt(5) == 1 ? true : false);
				info = new DownloadFile(cursor.getInt(0),starPos, endPos, compeletSize,cursor.getString(4), isStart);
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/** 更新数据库中的下载信息 */
	synchronized void updataInfos(int threadId, int compeleteSize, String urlstr,boolean isStart) {
		SQLiteDatabase sqLiteDatabase = getConnection();
		try {
			// Matches one thread's row for the URL; with no match, nothing changes.
			String sql = "update record_task set compelete_size=?,is_start=? where url=? and thread_id=?";
			Object[] bindArgs = { compeleteSize, isStart ? 1 : 0, urlstr, threadId };
			sqLiteDatabase.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
	}
	
	/** 重置数据库中下载信息*/
	synchronized void resetInfos() {
		SQLiteDatabase sqLiteDatabase = getConnection();
		try {
			// Clears is_start on every row, whatever its URL.
			String sql = "update record_task set is_start=?";
			Object[] bindArgs = {0 };
			sqLiteDatabase.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
	}

	/** 删除数据库中urlstr对应的下载信息 */
	synchronized void delete(String urlstr) {
		SQLiteDatabase sqLiteDatabase = getConnection();
		try {
			// Removes the rows of every thread for this URL.
			sqLiteDatabase.delete("record_task", "url=?",
					new String[] { urlstr });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
	}

	/** 删除数据库中urlstr对应的下载信息 */
	synchronized void delete(String urlstr, int threadid) {
		SQLiteDatabase sqLiteDatabase = getConnection();
		try {
			// Deletes only this thread's row for the URL.
			sqLiteDatabase
					.execSQL(
							"delete from record_task where thread_id=? and url=?",
							new Object[] { threadid, urlstr });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
	}
}
