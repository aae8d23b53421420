/*
 * Wraps the SQLite database "userhis.db" at version 1, opened through MySqlite and shared through
 * one lazily created instance. Writes go through excuteSQL. Reads go through two query methods
 * that turn rows into maps keyed by column name, with each value read as a string. Each call opens
 * the database and closes it before returning on the normal path.
 */
package com.bribenor.kindergarten.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager {

    private MySqlite mySqlite;

    /**
     * Created on the first getInstance call; the context from that call is kept and contexts
     * passed later are ignored.
     */
    private static DBManager dbManager = null;

    private DBManager(Context context) {
        mySqlite = new MySqlite(context, "userhis.db", null, 1);
    }

    public static DBManager getInstance(Context context) {
        if (dbManager == null) {
            dbManager = new DBManager(context);
        }

        return dbManager;
    }

    /**
     * 执行sql修改数据库
     */
    public boolean excuteSQL(String sql, String[] parms) {
        // Returns true only when execSQL throws no SQLException; that exception is printed and
        // reported as false.
        boolean falg = false;
        SQLiteDatabase sqLiteDatabase = mySqlite.getWritableDatabase();
        try {
            sqLiteDatabase.execSQL(sql, parms);
            falg = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        close(sqLiteDatabase);
        return falg;
    }

    /**
     * 传入sql查询，只取第一行，列名为key
     */
    public Map<String, String> queryMessageBySqlForOne(String sql, String[] parms) {
        // Reads only the first row. For example, a query returning id 3 and id 4 yields
        // {"id":"3"}, and no rows yield an empty map.
        Map<String, String> map = new HashMap<String, String>();
        SQLiteDatabase sqLiteDatabase = mySqlite.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(sql, parms);
        int column = cursor.getColumnCount();
        if (cursor.moveToNext()) {
            for (int i = 0; i < column; i++) {
                String key = cursor.getColumnName(i);
                // A SQL NULL comes back from getString as null, so map values can be null.
                String value = cursor.getString(i);
                map.put(key, value);
            }
        }
        cursor.close();
        close(sqLiteDatabase);
        return map;
    }

    /**
     * 传入sql查询，每行转为一个Map，列名为key
     */
    public List<Map<String, String>> queryMessageBySqlForList(String sql, String[] parms) {
        // Returns one map per row in cursor order, or an empty list when nothing matches.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        SQLiteDatabase sqLiteDatabase = mySqlite.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(sql, parms);
        int column = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < column; i++) {
                String key = cursor.getColumnName(i);
                String value = cursor.getString(i);
                map.put(key, value);
            }
            list.add(map);
        }
        cursor.close();
        close(sqLiteDatabase);
        return list;
    }

    /**
     * 关闭数据库
     */
    public void close(SQLiteDatabase sqLiteDatabase) {
        // A null database is ignored.
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
        }
    }
}
