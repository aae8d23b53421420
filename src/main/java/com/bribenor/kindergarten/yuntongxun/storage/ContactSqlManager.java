/*
 * Stores the chat contacts in SQLite: insertContacts replaces the whole table inside one
 * transaction, and getContacts reads it back in insertion order. Each call makes its own
 * ContactDBHelper from CCPAppManager's context and closes it in a finally block, so no connection
 * outlives the call.
 */
package com.bribenor.kindergarten.yuntongxun.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bribenor.kindergarten.yuntongxun.common.CCPAppManager;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat contacts, in the SQLite table "contacts" (contact_id, nickname). Each call opens the
 * database and closes it again.
 */
public class ContactSqlManager {

    private static final String DATABASE_NAME = "ytx_contacts.db";
    private static final int DATABASE_VERSION = 1;

    private static class ContactDBHelper extends SQLiteOpenHelper {

        ContactDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // contact_id is the primary key, so the table holds each contact at most once.
            db.execSQL("create table contacts (contact_id text primary key, nickname text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The stored contacts become these (the contacts of an account signed in before are dropped).
     */
    public static void insertContacts(List<ECContacts> contacts) {
        ContactDBHelper helper = new ContactDBHelper(CCPAppManager.getContext());
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                // The delete and the inserts share one transaction, so the table ends up with
                // either the old list or the new one. If any insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back, keeping the
                // old contacts.
                db.execSQL("delete from contacts");
                for (ECContacts contact : contacts) {
                    // When the list holds a duplicate contact_id, the later entry replaces the
                    // earlier row and takes a new rowid, so it is read back at its later position.
                    db.execSQL("insert or replace into contacts (contact_id, nickname) values (?, ?)",
                            new Object[] {contact.getContactid(), contact.getNickname()});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            helper.close();
        }
    }

    /** The stored contacts, in the order they were stored. */
    public static ArrayList<ECContacts> getContacts() {
        ArrayList<ECContacts> contacts = new ArrayList<ECContacts>();
        ContactDBHelper helper = new ContactDBHelper(CCPAppManager.getContext());
        try {
            Cursor cursor = helper.getReadableDatabase()
                    .rawQuery("select contact_id, nickname from contacts order by rowid", null);
            try {
                while (cursor.moveToNext()) {
                    contacts.add(new ECContacts(cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return contacts;
    }
}
