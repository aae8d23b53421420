/*
 * Wraps a SQLite database holding an ip_camera table whose rows are read back as StudentInfo
 * objects. Each method opens a writable database from the helper, runs its statement and closes
 * the cursor and database directly. No locking is done, and the close calls are skipped if a
 * statement throws.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetIPCameraListCommand.IPCameraInfo;
import com.bribenor.kindergarten.command.GetStudentListCommand.StudentInfo;

import java.util.LinkedList;
import java.util.List;

public class IPCameraDB {

	private final String TAG = IPCameraDB.class.getSimpleName();

	private IPCameraDBHelper helper;

	public IPCameraDB(Context context) {
		helper = new IPCameraDBHelper(context);
	}

	public void addIPCameraList(List<IPCameraInfo> users) {
		SQLiteDatabase db = helper.getWritableDatabase();
		for (IPCameraInfo u : users) {
		}
		db.close();
	}

	/**
	 * Copies the row's name, desc, user_name and password columns, in that order, into
	 * StudentInfo's name, grade, clazz and school fields. When no row has this _id, a StudentInfo
	 * with default fields is returned rather than null.
	 */
	public StudentInfo getStudentByID(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery(
				"select _id,name,desc,user_name,password from ip_camera where _id=?",
				new String[] { String.valueOf(id) });
		StudentInfo u = new StudentInfo();
		if (c.moveToNext()) {
			u.id = c.getInt(c.getColumnIndex("_id"));
			u.name = c.getString(c.getColumnIndex("name"));
			u.grade = c.getInt(c.getColumnIndex("desc"));
			u.clazz = c.getInt(c.getColumnIndex("user_name"));
			u.school = c.getString(c.getColumnIndex("password"));
		}
		c.close();
		db.close();
		return u;
	}

	public List<StudentInfo> getAllStudent() {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<StudentInfo> list = new LinkedList<StudentInfo>();
		// Newest rows come first because _id grows with each insert; an empty table gives an empty
		// list.
		Cursor c = db.rawQuery(
				"select _id,name,desc,user_name,password from ip_camera order by _id desc",
				null);
		while (c.moveToNext()) {
			StudentInfo u = new StudentInfo();
			u.id = c.getInt(c.getColumnIndex("_id"));
			u.name = c.getString(c.getColumnIndex("name"));
			u.grade = c.getInt(c.getColumnIndex("desc"));
			u.clazz = c.getInt(c.getColumnIndex("user_name"));
			u.school = c.getString(c.getColumnIndex("password"));
			list.add(u);
		}
		c.close();
		db.close();
		return list;
	}

	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from ip_camera");
		db.close();
	}

	public class IPCameraDBHelper extends SQLiteOpenHelper {

		public static final String DBNAME = "ip_camera.db";

		private final String TAG = IPCameraDBHelper.class.getSimpleName();

		public IPCameraDBHelper(Context context) {
			// Version 1 with an onUpgrade that only logs, so the table keeps the layout it was
			// created with.
			super(context, DBNAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE table IF NOT EXISTS ip_camera (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, desc TEXT, user_name TEXT, password TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade");
		}
	}
}
