/*
 * Keeps the current chat contact list in a local SQLite table of user id, name and type.
 * cleanAddUser replaces the whole table with a new list. The read methods look up one user by id,
 * users whose type is in a given set, all user ids, or all users. Each query or write runs under
 * the helper's lock, so calls on one instance do not overlap, and the database is closed when the
 * call ends. Moving to schema version 7 drops and recreates the table, so contacts are empty until
 * cleanAddUser runs again.
 */
package com.bribenor.kindergarten.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribenor.kindergarten.command.GetChatUserListCommand.ChatUserInfo;
import com.bribenor.kindergarten.utils.SQLiteUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * 聊天生效联系人数据库
 */
public class ChatContactDB {
	private final String TAG = ChatContactDB.class.getSimpleName();
	
	private ChatContactDBHelper helper;
	
	public ChatContactDB(Context cotx) {
		Log.d(TAG, "created helper ChatContactDB");
		this.helper = new ChatContactDBHelper(cotx);
	}
	
	public void cleanAddUser(List<ChatUserInfo> users) {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			
			try {
				// Clearing first means the table ends up holding exactly the given list; an empty
				// list leaves it empty. Duplicate entries in the list are all inserted, since
				// userId has no unique constraint.
				db.execSQL("delete from user");
				for (ChatUserInfo info : users) {

					Log.d(TAG, "insert chat user: " + info );
					db.execSQL("insert into user (userId,_name,type) values(?,?,?)", new Object[] {
						info.userId, info.name, info.type
					});
				}
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
			
		}
	}
	
	public ChatUserInfo getUser(String userId){
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			ChatUserInfo userInfo = null;
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from user where userId=?", new String[]{userId});
				// Only the first matching row is read, and null is returned when no row has this
				// userId.
				if (cursor.moveToNext()) {
					userInfo = new ChatUserInfo();
					userInfo.userId = userId;
					userInfo.name = cursor.getString(cursor.getColumnIndex("_name"));
					userInfo.type = cursor.getString(cursor.getColumnIndex("type"));
				}
			} finally {
				SQLiteUtil.closeDatabase(db, cursor);
			}

			return userInfo;
		}
	}
	
	// 按类型查询用户，类型以占位符绑定
	public List<ChatUserInfo> getUserByType(String[] type){
		// The placeholders are built outside the lock: for type {"a","b"}, typeMap becomes "?,?"
		// and the query reads type in (?,?), with each value bound instead of pasted into the SQL.
		String typeMap="";
		List<ChatUserInfo> userList=null;
		// An empty array skips the query entirely, and the method then returns null rather than an
		// empty list.
		if(type.length!=0){
			String[] typeArgs = new String[type.length];
			for(int i=0;i<type.length;i++){
				typeMap+="?";
				// String.valueOf turns a null entry into the text "null", which is then matched
				// like any other type value.
				typeArgs[i]=String.valueOf(type[i]);
				
				if(i!=type.length-1){
					typeMap+=",";
				}
			}
			synchronized (helper) {
				SQLiteDatabase db = helper.getReadableDatabase();
				userList = new LinkedList<ChatUserInfo>();
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select * from user where type in ("+typeMap+")", typeArgs);
					while(cursor.moveToNext()){
						ChatUserInfo info = new ChatUserInfo();
						info.userId = cursor.getString(cursor.getColumnIndex("userId"));
						info.name = cursor.getString(cursor.getColumnIndex("_name"));
						info.type = cursor.getString(cursor.getColumnIndex("type"));
						userList.add(info);
					}
				} finally {
					SQLiteUtil.closeDatabase(db, cursor);
				}
			}
		}
		return userList;
	}
	
	//查询数据库中所有用户id
	public List<String> getUserIds(){
		synchronized (helper) {
		// The ids come back in the table's row order; an empty table gives an empty list.
		SQLiteDatabase db=helper.getWritableDatabase(); 
		List<String>list=new LinkedList<String>();
		Cursor cursor=db.rawQuery("select userId from user", null);
		while(cursor.moveToNext()){
			String userId=cursor.getString(cursor.getColumnIndex("userId"));
			list.add(userId);
		}
		cursor.close();
		db.close();
		return list;
		}
	}
	
	public List<ChatUserInfo> getUser() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getReadableDatabase();
			List<ChatUserInfo> users = new LinkedList<ChatUserInfo>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from user", null);
				while (cursor.moveToNext()) {
					ChatUserInfo info = new ChatUserInfo();
					info.userId = cursor.getString(cursor.getColumnIndex("userId"));
					info.name = cursor.getString(cursor.getColumnIndex("_name"));
					info.type = cursor.getString(cursor.getColumnIndex("type"));
					
					users.add(info);
				}
			} finally {
				SQLiteUtil.closeDatabase(db, cursor);
			}
			return users;
		}
	}
	
	public void deleteAll() {
		synchronized (helper) {
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				db.execSQL("delete from user");
			} finally {
				SQLiteUtil.closeDatabase(db);
			}
			
		}
	}
	
	public class ChatContactDBHelper extends SQLiteOpenHelper {
		public static final String USER_DBNAME = "user.db";
		private final String TAG = ChatContactDBHelper.class.getSimpleName();
		
		public ChatContactDBHelper(Context cotx) {
			super(cotx, USER_DBNAME, null, 7);
			
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "onCreate");
			// Dropping before creating means onCreate always ends with an empty user table,
			// whatever the file held.
			db.execSQL("DROP TABLE IF EXISTS user ");
			db.execSQL("CREATE table IF NOT EXISTS user  (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, _name TEXT, type TEXT)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion = " + newVersion);
			// The helper always opens at version 7, so any upgrade from an older version drops the
			// stored contacts and recreates the empty table.
			if (newVersion == 7) {	
				db.execSQL("DROP TABLE IF EXISTS user ");
				db.execSQL("CREATE table IF NOT EXISTS user  (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, _name TEXT, type TEXT)");

			}
		}
	}
}
