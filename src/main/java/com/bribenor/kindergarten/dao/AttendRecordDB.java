/*
 * Caches attendance check-in records in a local SQLite table. Each method locks on the helper,
 * opens the database, and passes it (and any cursor) to SQLiteUtil.closeDatabase in a finally
 * block. addRecordList replaces rows that share the id filled from uid, getAll lists records with
 * the highest version_stamp first, and getMaxTimestamp returns the largest stored version_stamp.
 * The schema is at version 1, and an upgrade only logs.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetAttendRecordListCommand;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

public class AttendRecordDB {
	private final String TAG = AttendRecordDB.class.getSimpleName();
	private DBHelper helper;
	
	public AttendRecordDB(Context cotx) {
		Log.d(TAG, "created helper AttendRecordDB");
		this.helper = new DBHelper(cotx);
	}
	
	public void addRecordList(List<GetAttendRecordListCommand.AttendRecordInfo> in_recordList) {
		// Locking on the helper keeps calls on one AttendRecordDB instance from overlapping;
		// separate instances use separate locks.
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				for (GetAttendRecordListCommand.AttendRecordInfo in_record : in_recordList) {
					// Each record first removes any row with the same id, so resending a record
					// replaces it instead of adding a second copy.
					db.execSQL("delete from attendance where id=?", new Object[] {
						Integer.valueOf(in_record.uid)
					});
					db.execSQL("insert into attendance (card_id,check_in_time,check_in_type,phone_num,version_stamp,id) values(?,?,?,?,?,?)", new Object[] {
						in_record.cardId, in_record.checkinTime, in_record.eventType, in_record.phoneNum, in_record.timestamp, Integer.valueOf(in_record.uid)
					});
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}
	
	public List<GetAttendRecordListCommand.AttendRecordInfo> getAll() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			List<GetAttendRecordListCommand.AttendRecordInfo> recordList = new LinkedList<GetAttendRecordListCommand.AttendRecordInfo>();
			Cursor cursor = null;
			try {
				// Rows are ordered by version_stamp, not by insertion: a record stamped 20 is
				// listed ahead of one stamped 15, whichever was added first.
				cursor = db.rawQuery("select _id, card_id,check_in_time,check_in_type,phone_num,version_stamp from attendance order by version_stamp desc", null);
				while (cursor.moveToNext()) {
					GetAttendRecordListCommand.AttendRecordInfo recordInfo = new GetAttendRecordListCommand.AttendRecordInfo();
					// Each returned record is filled with _id, check-in time, check-in type and
					// phone number only.
					recordInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
					recordInfo.checkinTime = cursor.getString(cursor.getColumnIndex("check_in_time"));
					recordInfo.eventType = cursor.getString(cursor.getColumnIndex("check_in_type"));
					recordInfo.phoneNum = cursor.getString(cursor.getColumnIndex("phone_num"));
					
					recordList.add(recordInfo);
				}
			} finally {
				SQLiteUtil.closeDatabase(db, cursor);
			}
			return recordList;
		}
	}
	

	public void deleteAll() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from attendance");
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}
	
	public long getMaxTimestamp() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			long timestamp = 0;
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select max(version_stamp) as max_version_stamp from attendance", null);
				// The aggregate yields a single row, and its value read as a long becomes the
				// result; 0 is kept only if no row is read.
				while (cursor.moveToNext()) {
					timestamp = cursor.getLong(cursor.getColumnIndex("max_version_stamp"));
				}
			} finally {
				SQLiteUtil.closeDatabase(db, cursor);
			}
			return timestamp;
		}
	}
	
	public class DBHelper extends SQLiteOpenHelper {
		public static final String DBNAME = "attendrecord.db";
		
		public DBHelper(Context cotx) {
			super(cotx, DBNAME, null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE table IF NOT EXISTS attendance (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_id TEXT, check_in_time TEXT, check_in_type TEXT, phone_num TEXT, version_stamp INTEGER,id INTEGER )");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade only logs the two versions; the table and its rows stay as they are.
			Log.d(TAG, "onUpgrade");
			Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
			
		}
	}
}
