/*
 * Holds the chat contacts in memory behind one lock shared by all threads. load() swaps in a fresh
 * list read from the database, and getContacts() hands out whichever list is current.
 */
package com.bribenor.kindergarten.yuntongxun.core;

import com.bribenor.kindergarten.yuntongxun.storage.ContactSqlManager;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;

import java.util.ArrayList;

/**
 * The stored chat contacts, held in memory; load() reads them again from ContactSqlManager.
 */
public class ContactsCache {

    private static ContactsCache sInstance;

    private ArrayList<ECContacts> mContacts = new ArrayList<ECContacts>();

    private ContactsCache() {
    }

    public static synchronized ContactsCache getInstance() {
        if (sInstance == null) {
            sInstance = new ContactsCache();
        }
        return sInstance;
    }

    public synchronized void load() {
        mContacts = ContactSqlManager.getContacts();
    }

    /**
     * Returns the held list itself, so a caller that got it before load() keeps the older
     * contents.
     */
    public synchronized ArrayList<ECContacts> getContacts() {
        return mContacts;
    }
}
