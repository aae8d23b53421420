/*
 * Stores a student list in a local SQLite table, replacing the whole table on each write, and
 * reads it back. Every method locks on the helper, opens a database from it and passes that
 * database, along with any cursor, to SQLiteUtil.closeDatabase in a finally block, so the hand-off
 * happens even when a statement throws.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetStudentListCommand.StudentInfo;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

public class StudentDB {

	private static final String TAG = StudentDB.class.getSimpleName();

	private DBHelper helper;
	
	public StudentDB(Context context) {
		Log.d(TAG, "created helper StudentDB");
		helper = new DBHelper(context);
	}

	public void addStudentList(List<StudentInfo> users) {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				// Clearing first means the table mirrors the last list given, and an empty list
				// leaves the table empty. The delete and the inserts run without a transaction, so
				// a failed insert leaves the table cleared and only partly filled.
				db.execSQL("delete from student");
				for (StudentInfo u : users) {
					db.execSQL("insert into student (name,grade,class,school) values(?,?,?,?)",
							new Object[] { u.name, u.grade, u.clazz, u.school });
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}



	public List<StudentInfo> getAllStudent() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor c = null;
			List<StudentInfo> list = new LinkedList<StudentInfo>();
			try {
				// Rows come back in reverse insert order, so adding A, B, C yields C, B, A.
				c = db.rawQuery(
						"select _id,name,grade,class,school from student order by _id desc",
						null);
				while (c.moveToNext()) {
					StudentInfo u = new StudentInfo();
					u.id = c.getInt(c.getColumnIndex("_id"));
					u.name = c.getString(c.getColumnIndex("name"));
					u.grade = c.getInt(c.getColumnIndex("grade"));
					u.clazz = c.getInt(c.getColumnIndex("class"));
					u.school = c.getString(c.getColumnIndex("school"));
					list.add(u);
				}
			} finally {
				SQLiteUtil.closeDatabase(db, c);
			}
			return list;
		}
	}
	
	public void deleteAll() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from student");
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
		}
	}

	/**
	 * Schema version 1; onUpgrade only logs, so an existing table is never altered.
	 */
	public class DBHelper extends SQLiteOpenHelper {

		public static final String DBNAME = "student.db";

		public DBHelper(Context context) {
			super(context, DBNAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			db.execSQL("CREATE table IF NOT EXISTS student (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, grade INTEGER, class INTEGER, school TEXT )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade");
		}
	}

}
