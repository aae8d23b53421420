/*
 * Caches entrust-leave records in a local SQLite table and reads them back. Writes go through
 * addEntrustLeaveList, which replaces any row with the same uid. Reads fetch one row by its local
 * _id, every row with the newest version_stamp first, or the largest version_stamp stored. Each
 * method locks on this instance's helper, opens a database from it and passes that database to
 * SQLiteUtil.closeDatabase in a finally block, so nothing is held open between calls. The inner
 * DBHelper owns the table schema and rebuilds the table on upgrade to version 5.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand.EntrustLeaveInfo;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

public class EntrustLeaveDB {

	private final String TAG = EntrustLeaveDB.class.getSimpleName();

	/**
	 * Lock used by every method; each EntrustLeaveDB builds its own helper, so calls are
	 * serialized only within one instance, not across instances.
	 */
	private DBHelper helper;

	public EntrustLeaveDB(Context context) {
		helper = new DBHelper(context);
		Log.d(TAG, "created helper EntrustLeaveDB helper=" + helper);
	}

	public void addEntrustLeaveList(List<EntrustLeaveInfo> users) {
		Log.d(TAG, "addEntrustLeaveList helper=" + helper);
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// Deleting by uid before inserting makes uid the replace key: a record already
				// stored under uid 12 is dropped, and the new one is added with a fresh _id. Two
				// entries with the same uid in one list leave only the later one. The statements
				// run without a transaction, so an exception partway through keeps the items
				// already written.
				for (EntrustLeaveInfo u : users) {
					db.execSQL("delete from entrust_leave where uid=?",
							new Object[] { u.uid });
					db.execSQL(
							"insert into entrust_leave (content,date_range,student,request_time, confirm_time,version_stamp,status,request_parent,type,uid ) values(?,?,?,?,?,?,?,?,?,?)",
							new Object[] { u.content, u.dateRange, u.student,
									u.requestTime, u.confirmTime,
									u.versionStamp, u.status, u.requestParent,
									u.type, u.uid });
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}

	/**
	 * Looks up by the local autoincrement _id, not by uid, and returns null when no row matches.
	 */
	public EntrustLeaveInfo getEntrustLeaveByID(int id) {
		Log.d(TAG, "getEntrustLeaveByID helper=" + helper);
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			EntrustLeaveInfo u = null;
			try {
				c = db.rawQuery(
						"select _id,content,date_range,student,request_time, confirm_time,version_stamp,status,request_parent,type,uid from entrust_leave where _id=?",
						new String[] { String.valueOf(id) });
				if (c.moveToNext()) {
					u = new EntrustLeaveInfo();
					u.id = c.getInt(c.getColumnIndex("_id"));
					u.content = c.getString(c.getColumnIndex("content"));
					u.dateRange = c.getString(c.getColumnIndex("date_range"));
					u.student = c.getString(c.getColumnIndex("student"));
					u.requestTime = c
							.getString(c.getColumnIndex("request_time"));
					u.confirmTime = c.getString(c
							.getColumnIndex("confirm_time"));
					u.versionStamp = c.getLong(c
							.getColumnIndex("version_stamp"));
					u.status = c.getString(c.getColumnIndex("status"));
					u.requestParent = c.getString(c
							.getColumnIndex("request_parent"));
					u.type = c.getString(c.getColumnIndex("type"));
					u.uid = c.getInt(c.getColumnIndex("uid"));
				}
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return u;
		}
	}

	/**
	 * Sorted by version_stamp descending, so stamps 3, 9, 5 come back as 9, 5, 3; an empty table
	 * gives an empty list.
	 */
	public List<EntrustLeaveInfo> getAllEntrustLeave() {
		Log.d(TAG, "getAllEntrustLeave helper=" + helper);
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			List<EntrustLeaveInfo> list = new LinkedList<EntrustLeaveInfo>();
			Cursor c = null;
			try {
				c = db.rawQuery(
						"select _id,content,date_range,student,request_time, confirm_time,version_stamp,status,request_parent,type,uid  from entrust_leave  order by version_stamp desc",
						null);
				while (c.moveToNext()) {
					EntrustLeaveInfo u = new EntrustLeaveInfo();
					u.id = c.getInt(c.getColumnIndex("_id"));
					u.content = c.getString(c.getColumnIndex("content"));
					u.dateRange = c.getString(c.getColumnIndex("date_range"));
					u.student = c.getString(c.getColumnIndex("student"));
					u.requestTime = c
							.getString(c.getColumnIndex("request_time"));
					u.confirmTime = c.getString(c
							.getColumnIndex("confirm_time"));
					u.versionStamp = c.getLong(c
							.getColumnIndex("version_stamp"));
					u.status = c.getString(c.getColumnIndex("status"));
					u.requestParent = c.getString(c
							.getColumnIndex("request_parent"));
					u.type = c.getString(c.getColumnIndex("type"));
					u.uid = c.getInt(c.getColumnIndex("uid"));
					list.add(u);
				}
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return list;
		}
	}

	/**
	 * The max() aggregate yields a single row, so with stamps 3 and 9 stored the result is 9; the
	 * starting 0 remains only if the cursor has no row.
	 */
	public long getMaxTimestamp() {
		Log.d(TAG, "getMaxTimestamp helper=" + helper);
		long maxTimestamp = 0;
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			try {
				c = db.rawQuery(
						"select max(version_stamp) as max_version_stamp from entrust_leave",
						null);
				if (c.moveToNext()) {
					maxTimestamp = c.getLong(c
							.getColumnIndex("max_version_stamp"));
				}
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return maxTimestamp;
		}
	}

	public void deleteAll() {
		Log.d(TAG, "deleteAll helper=" + helper);
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// Locks on the database object as well, inside the helper lock already held.
				synchronized (db) {
					db.execSQL("delete from entrust_leave");
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}

	/**
	 * A non-static inner class, so it logs with the enclosing TAG. Schema version 5 is passed to
	 * SQLiteOpenHelper, which calls onCreate on first open and onUpgrade when an older version is
	 * stored.
	 */
	public class DBHelper extends SQLiteOpenHelper {

		public static final String DBNAME = "entrustleave.db";

		public DBHelper(Context context) {
			super(context, DBNAME, null, 5);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE table IF NOT EXISTS entrust_leave (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, date_range TEXT, student TEXT, request_time TEXT, confirm_time TEXT, version_stamp INTEGER, status TEXT, request_parent TEXT, type TEXT, uid INTEGER )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion="
					+ newVersion);
			// The constructor always passes 5, so every upgrade takes this branch, and the table
			// is dropped and recreated, discarding all cached rows.
			if (newVersion == 5) {
				db.execSQL("DROP TABLE  IF EXISTS entrust_leave ");
				db.execSQL("CREATE table IF NOT EXISTS entrust_leave (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, date_range TEXT, student TEXT, request_time TEXT, confirm_time TEXT, version_stamp INTEGER, status TEXT, request_parent TEXT, type TEXT, uid INTEGER )");
			}
		}
	}
}
