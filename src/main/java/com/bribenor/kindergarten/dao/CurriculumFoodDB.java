/*
 * Caches curriculum food entries in a local SQLite table managed by an SQLiteOpenHelper. addList
 * writes server entries so that each (school, grade, class) keeps only the latest entry, and the
 * readers map rows back into CurriculumFoodInfo objects. Every method synchronizes on the single
 * helper, gets a database from it and releases it through SQLiteUtil.closeDatabase before
 * returning.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetCurriculumFoodListCommand;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

/*************
 * 早餐 午餐 饮食 点心 课程食物表
 * 数据缓存
 *************
 */
public class CurriculumFoodDB {
    /**
     * Must match the table name written literally in onCreate, since queries use this field while
     * creation does not.
     */
    private static String TABLE_NAME = "curriculum_food";
    final private String TAG = ChatContactDB.class.getSimpleName();
    private DBHelper helper;

    /**
     * Schema version 1 with an empty onUpgrade, so raising the version will not change the
     * existing table.
     */
    public class DBHelper extends SQLiteOpenHelper {
        public static final String DBNAME = "curriculum_food.db";

        public DBHelper(Context context) {
            super(context, DBNAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            db.execSQL(
                    "CREATE table IF NOT EXISTS curriculum_food " +
                            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "school TEXT, " +
                            "grade_num INTEGER, class_num INTEGER, " +
                            "publish_time TEXT, " +
                            "location TEXT, " +
                            "id INTEGER, " +
                            "timestamp TEXT )"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");
        }
    }

    public CurriculumFoodDB(Context context) {
        Log.d(TAG, "created helper CurriculumFoodDB");
        helper = new DBHelper(context);
    }

    /**
     * For each item, the existing row for its school, grade and class is deleted before inserting,
     * so a later item with the same key in the same list replaces an earlier one. The loop runs
     * outside a transaction, so a failure partway leaves the earlier items stored.
     */
    public void addList(List<GetCurriculumFoodListCommand.CurriculumFoodInfo> list) {
        synchronized(helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                for (GetCurriculumFoodListCommand.CurriculumFoodInfo u : list) {
                    db.execSQL("delete from " + TABLE_NAME + " where school=? and grade_num=? and class_num=? "
                            , new Object[]{u.school, u.gradeNum, u.classNum});
                    db.execSQL("insert into " + TABLE_NAME +
                                    " (school, grade_num, class_num, publish_time, location, id, timestamp) " +
                                    " values(?,?,?,?,?,?,?)",
                            new Object[]{u.school, u.gradeNum, u.classNum, u.publishTime, u.location, u.uid, u.timestamp});
                }
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
        }
    }


    /**
     * Looks up by the local autoincrement _id, not by the id column; returns null when no row
     * matches.
     */
    public GetCurriculumFoodListCommand.CurriculumFoodInfo getInfoByID(int id) {
        GetCurriculumFoodListCommand.CurriculumFoodInfo u = null;
        synchronized(helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("select _id, school, grade_num, class_num, publish_time, location, id, timestamp from "
                        + TABLE_NAME + " where _id=?", new String[]{String.valueOf(id)});
                if (c.moveToNext()) {
                    u = new GetCurriculumFoodListCommand.CurriculumFoodInfo();
                    // The local _id goes into u.id, while the stored id column is read back into
                    // u.uid, mirroring how addList writes uid.
                    u.id = c.getInt(c.getColumnIndex("_id"));
                    u.school = c.getString(c.getColumnIndex("school"));
                    u.gradeNum = c.getInt(c.getColumnIndex("grade_num"));
                    u.classNum = c.getInt(c.getColumnIndex("class_num"));
                    u.publishTime = c.getString(c.getColumnIndex("publish_time"));
                    u.uid = c.getInt(c.getColumnIndex("id"));
                    u.location = c.getString(c.getColumnIndex("location"));
                    u.timestamp = c.getLong(c.getColumnIndex("timestamp"));
                }
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
        }
        return u;
    }


    /**
     * Newest inserted rows come first; an empty table gives an empty list rather than null.
     */
    public List<GetCurriculumFoodListCommand.CurriculumFoodInfo> getAllInfo() {
        synchronized(helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            List<GetCurriculumFoodListCommand.CurriculumFoodInfo> list = new LinkedList<GetCurriculumFoodListCommand.CurriculumFoodInfo>();
            Cursor c = null;
            try {
                c = db.rawQuery("select _id, school, grade_num, class_num, publish_time, location, id, timestamp from "
                        + TABLE_NAME+" order by _id desc", null);
                while (c.moveToNext()) {
                    GetCurriculumFoodListCommand.CurriculumFoodInfo u = new GetCurriculumFoodListCommand.CurriculumFoodInfo();
                    u.id = c.getInt(c.getColumnIndex("_id"));
                    u.school = c.getString(c.getColumnIndex("school"));
                    u.gradeNum = c.getInt(c.getColumnIndex("grade_num"));
                    u.classNum = c.getInt(c.getColumnIndex("class_num"));
                    u.publishTime = c.getString(c.getColumnIndex("publish_time"));
                    u.uid = c.getInt(c.getColumnIndex("id"));
                    u.location = c.getString(c.getColumnIndex("location"));
                    u.timestamp = c.getLong(c.getColumnIndex("timestamp"));
                    list.add(u);
                }
            } finally {
                SQLiteUtil.closeDatabase(db, c);
            }
            return list;
        }
    }

    /**
     * Removes all rows but keeps the table, so later addList calls need no re-creation.
     */
    public void deleteAll() {
        synchronized(helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                db.execSQL("delete from " + TABLE_NAME);
                db.close();
            } finally {
                SQLiteUtil.closeDatabase(db);
            }
        }
    }

}
