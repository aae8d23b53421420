package com.bribenor.kindergarten.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Closes a database handle, and the cursor read from it when there is one.
 */
public class SQLiteUtil {

    public static void closeDatabase(SQLiteDatabase db) {
        db.close();
    }

    /**
     * The cursor may be null, when the query failed before returning one.
     */
    public static void closeDatabase(SQLiteDatabase db, Cursor c) {
        if (c != null) {
            c.close();
        }
        db.close();
    }
}
