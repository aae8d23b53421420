/*
 * Caches announcements in a local SQLite table, matched for updates on the id column filled from
 * uid, while the AUTOINCREMENT _id orders rows locally. Each public method locks on the helper,
 * opens the database, runs its statements, and passes the database (and any cursor) to
 * SQLiteUtil.closeDatabase in a finally block. addAnnounceList replaces rows that have the same
 * id. getAllAnnounce lists only rows with status P, newest insert first, and getMaxTimestamp
 * returns the highest stored version_stamp. The nested helper creates the table and rebuilds it on
 * a schema upgrade.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetAnnounceListCommand;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

public class AnnounceDB {
	private final String TAG = AnnounceDB.class.getSimpleName();
	private DBHelper helper;
	
	public AnnounceDB(Context cotx) {
		Log.d(TAG, "created helper AnnounceDB");
		this.helper = new DBHelper(cotx);
	}
	
	public void addAnnounceList(List<GetAnnounceListCommand.AnnounceInfo> in_announceList) {
		// Locking on the helper keeps the methods of one AnnounceDB instance from overlapping; a
		// second instance has its own helper and lock.
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				for (GetAnnounceListCommand.AnnounceInfo info : in_announceList) {
					// Deleting by id before inserting makes a resent announcement replace its old
					// row. Because _id is AUTOINCREMENT, the new row gets a higher _id: id 7
					// stored at _id 1, next to _id 2, is reinserted as _id 3 and is then listed
					// first.
					db.execSQL("delete from announce where id=?", new Object[] {
						Integer.valueOf(info.uid)
					});
					db.execSQL("insert into announce (title,date,location,status,version_stamp,id) values(?,?,?,?,?,?)", new Object[] {
						info.title, info.date, info.location, info.status, info.timestamp, Integer.valueOf(info.uid)
					});
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}
	
	public List<GetAnnounceListCommand.AnnounceInfo> getAllAnnounce() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			List<GetAnnounceListCommand.AnnounceInfo> announceList = new LinkedList<GetAnnounceListCommand.AnnounceInfo>();
			Cursor cursor = null;
			try {
				// Status is filtered on but not selected, so the returned objects have no status
				// set. Rows with any other status stay in the table but are never listed.
				cursor = db.rawQuery("select _id, title,date,location,version_stamp from announce where status='P' order by _id desc", null);
				while (cursor.moveToNext()) {
					GetAnnounceListCommand.AnnounceInfo announceInfo = new GetAnnounceListCommand.AnnounceInfo();
					announceInfo.id = cursor.getInt(cursor.getColumnIndex("_id"));
					announceInfo.title = cursor.getString(cursor.getColumnIndex("title"));
					announceInfo.date = cursor.getString(cursor.getColumnIndex("date"));
					announceInfo.location = cursor.getString(cursor.getColumnIndex("location"));
					announceInfo.timestamp = cursor.getString(cursor.getColumnIndex("version_stamp"));
					
					announceList.add(announceInfo);
				}
			} finally {
				SQLiteUtil.closeDatabase(db, cursor);
			}
			return announceList;
		}
	}
	

	public void deleteAll() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from announce");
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
				// The aggregate yields one row, and its value read as a long becomes the result;
				// timestamp stays 0 only if no row is read.
				cursor = db.rawQuery("select max(version_stamp) as max_version_stamp from announce", null);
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
		public static final String DBNAME = "announce.db";
		
		public DBHelper(Context cotx) {
			super(cotx, DBNAME, null, 5);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE table IF NOT EXISTS announce (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date TEXT, location TEXT, status TEXT, version_stamp INTEGER,id INTEGER )");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade");
			Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
			// The helper always opens at version 5, so any upgrade from an older version drops the
			// cached announcements and recreates the table empty.
			if (newVersion == 5) {
				db.execSQL("DROP TABLE  IF EXISTS announce ");
				db.execSQL("CREATE table IF NOT EXISTS announce (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, date TEXT, location TEXT, status TEXT, version_stamp INTEGER,id INTEGER )");
			}
		}
		
	}
}
